/*
 * Runs CollectionActivity under Robolectric against a CollectionDb filled through add, and reads
 * each RecyclerView row back as its nombre, detalle and cantidad texts joined by " | ", plus the
 * screen title. Rows are expected newest first, with one row per card and a copy count. Removal
 * goes through a long press and an AlertDialog. Its effect shows only after the main looper is
 * idled. The picture test waits with StandInCamera.waitFor, because the thumbnail bitmap arrives
 * later.
 */
package cl.valvivan.oroinicial

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CollectionActivityTest {
    private val db = CollectionDb(RuntimeEnvironment.getApplication())

    /**
     * n picks the name from the three-entry list, so only 1 to 3 work. For example, add(2) stores
     * clave "oro-002", "Caballero Azul", numero "002", dist 10 and confianza 0.9.
     */
    private fun add(n: Int, ruta: String = "primera-era/00$n") {
        db.add(Candidate("oro-00$n", listOf("Dragón de Oro", "Caballero Azul", "Bosque Verde")[n - 1],
            "Primera Era", "00$n", ruta, 10, 0.9f))
        Thread.sleep(2) // CollectionDb stamps rows with the real clock
    }

    /**
     * setup takes the activity through create, start and resume, so the list is bound before any
     * row is read.
     */
    private fun open() = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()

    private fun rows(act: CollectionActivity): List<String> {
        val lista = act.findViewById<RecyclerView>(R.id.lista)
        // Every position must have a bound view holder for the !! to pass, which holds while all
        // rows fit on the screen.
        return (0 until lista.adapter!!.itemCount).map { i ->
            val v = lista.findViewHolderForAdapterPosition(i)!!.itemView
            listOf(R.id.nombre, R.id.detalle, R.id.cantidad).joinToString(" | ") { v.findViewById<TextView>(it).text }
        }
    }

    private fun title(act: CollectionActivity) = act.findViewById<TextView>(R.id.titulo).text.toString()

    @Test
    fun listsOwnedCardsNewestFirstWithTotalsInTheTitle() {
        // Card 1 is added twice and stamped last, so its row comes first with ×2, followed by 3
        // and then 2. The title gets 4 copies and 3 distinct cards, in that argument order.
        add(1); add(2); add(3); add(1)
        val act = open()
        assertEquals(listOf("Dragón de Oro | Primera Era · Nº 001 | ×2", "Bosque Verde | Primera Era · Nº 003 | ×1",
            "Caballero Azul | Primera Era · Nº 002 | ×1"), rows(act))
        assertEquals(act.getString(R.string.mi_coleccion_n, 4, 3), title(act))
    }

    @Test
    fun longPressAsksThenQuitarRemovesOneCopyAndCancelNothing() {
        // Card 1 is added last, so the rows start as Dragón ×2 and then Caballero ×1.
        add(2); add(1); add(1)
        val act = open()
        val lista = act.findViewById<RecyclerView>(R.id.lista)
        // Long-presses a row and clicks one button of the newest dialog. It then idles the main
        // looper so the removal and the list refresh run before the rows are read.
        fun answer(row: Int, button: Int) {
            lista.findViewHolderForAdapterPosition(row)!!.itemView.performLongClick()
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val before = rows(act)
        // The negative button on row 1 changes neither the rows nor the total of 3.
        answer(1, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(before, rows(act))
        assertEquals(3, db.total())
        // The positive button on row 0 takes Dragón from 2 copies to 1 and leaves it at the top.
        // The next one on row 1 removes Caballero's only copy and its row.
        answer(0, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Dragón de Oro | Primera Era · Nº 001 | ×1", "Caballero Azul | Primera Era · Nº 002 | ×1"), rows(act))
        answer(1, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Dragón de Oro | Primera Era · Nº 001 | ×1"), rows(act))
        assertEquals(act.getString(R.string.mi_coleccion_n, 1, 1), title(act))
    }

    /** Needs the thumbnail stand-in (stubs/thumbs) up, as the README's test command has it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rowsShowTheirCardsPictureAndNoneWhenItIsMissing() {
        // Card 2 gets a ruta that has no picture. Card 1, added last, sits in row 0 with a picture
        // that exists.
        add(2, "primera-era/999"); add(1)
        val act = open()
        val lista = act.findViewById<RecyclerView>(R.id.lista)
        val thumbs = (0..1).map { lista.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<ImageView>(R.id.thumb) }
        fun picture(i: Int) = (thumbs[i].drawable as BitmapDrawable?)?.bitmap
        // The thumbnail loads after the list is shown. waitFor idles the looper until row 0's
        // drawable holds a bitmap.
        StandInCamera.waitFor { picture(0) != null }
        val bmp = picture(0)!!
        // The loaded bitmap must keep the served picture's size and the colour found at one of its
        // pixels.
        assertEquals(listOf(150, 215), listOf(bmp.width, bmp.height))
        assertEquals(android.graphics.Color.rgb(200, 150, 20), bmp.getPixel(75, 65))
        // The missing picture's answer has had a second to arrive; it must have set nothing.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertNull(picture(1))
    }
}

/*
 * Runs the whole app once and prints what it shows. Its launch is also what MainActivityTest uses.
 * launch finds the launcher activity through the package's launch intent. It splits the lifecycle
 * so the caller's check runs between create and start. start holds the three index cards to the
 * camera, the second upside down, and follows each with six empty frames. Those empty frames clear
 * the confirmation so the next card is voted from zero. It then opens CollectionActivity with the
 * intent btnColeccion started, waits for thumbnails, prints the rows and shuts CameraX down.
 */
package cl.valvivan.oroinicial

import android.Manifest
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start (not a test; surefire runs it only when asked with -Dtest=Start): launches
 * the app under Robolectric as its launcher does, with the CAMERA permission granted and the
 * stand-in camera, holds each card of the index to the camera, then opens the collection with
 * btnColeccion, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    companion object {
        /** Launches the manifest's launcher activity; check sees it right after onCreate. */
        fun launch(check: (MainActivity) -> Unit = {}): MainActivity {
            val app = RuntimeEnvironment.getApplication()
            // The camera and the grant must both be in place before create, because the activity
            // asks for the camera while starting.
            StandInCamera.install()
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
            check(c.get() as MainActivity)
            // Completes the lifecycle and returns the visible activity, cast to MainActivity.
            return c.start().postCreate(null).resume().visible().get() as MainActivity
        }
    }

    @Test
    fun start() {
        val main = launch()
        val overlay = main.findViewById<OverlayView>(R.id.overlay)
        StandInCamera.waitFor { overlay.estado == main.getString(R.string.apunta_carta) && StandInCamera.analyzer() != null }
        println("MainActivity: camera bound; guide says \"${overlay.estado}\"; buttons " +
            listOf(R.id.btnColeccion, R.id.btnCodice, R.id.btnMesa).map { main.findViewById<Button>(it).text })
        val guide = overlay.guia(StandInCamera.H.toFloat(), StandInCamera.W.toFloat())
        val empty = StandInCamera.scene(null, guide)
        for ((i, ruta) in listOf("primera-era/001", "primera-era/002", "primera-era/003").withIndex()) {
            val card = StandInCamera.scene(ruta, guide, upsideDown = i == 1)
            var frames = 0
            // Shows the card at most ten times. If it is still unconfirmed, the printed estado
            // shows where the vote stopped.
            while (!overlay.confirmada && frames < 10) StandInCamera.show(card).also { frames++ }
            println("  $ruta held to the camera${if (i == 1) " upside down" else ""}: after $frames frames \"${overlay.estado}\"")
            repeat(6) { StandInCamera.show(empty) }
        }
        main.findViewById<Button>(R.id.btnColeccion).performClick()
        // Builds the collection screen with the exact intent that btnColeccion started.
        val coll = Robolectric.buildActivity(CollectionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val lista = coll.findViewById<RecyclerView>(R.id.lista)
        val rows = (0 until lista.adapter!!.itemCount).map { lista.findViewHolderForAdapterPosition(it)!!.itemView }
        fun picture(row: android.view.View) = (row.findViewById<ImageView>(R.id.thumb).drawable as BitmapDrawable?)?.bitmap
        // A row without a picture makes waitFor time out after 20 s. runCatching swallows that,
        // and the row prints "none".
        runCatching { StandInCamera.waitFor { rows.all { picture(it) != null } } }
        println("CollectionActivity: ${coll.findViewById<TextView>(R.id.titulo).text}")
        for (row in rows) println("  " + listOf(R.id.nombre, R.id.detalle, R.id.cantidad)
            .joinToString(" | ") { row.findViewById<TextView>(it).text } + " | picture " +
            (picture(row)?.let { "${it.width}x${it.height}" } ?: "none"))
        // Shuts CameraX down and waits for it to finish.
        ProcessCameraProvider.shutdown().let { f -> StandInCamera.waitFor { f.isDone } }
    }
}

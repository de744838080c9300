/*
 * Tests MainActivity: startup status, the permission paths, the buttons and a full scan.
 * Start.launch installs StandInCamera and grants CAMERA. cameraStarted records that CameraX may
 * have been touched, so the @After shutdown leaves no bound provider for the next test. The
 * permission tests build the activity without a grant and call onRequestPermissionsResult
 * directly. The scan test feeds frames through StandInCamera.show. It reads OverlayView's estado,
 * progreso and confirmada, the CollectionDb contents and ShadowToneGenerator's played tones.
 */
package cl.valvivan.oroinicial

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var cameraStarted = false

    private fun launch(check: (MainActivity) -> Unit = {}) = Start.launch(check).also { cameraStarted = true }

    @After
    fun shutDownCamera() {
        // shutdown returns a future, and waitFor idles the main looper until it is done, so the
        // next test starts with a fresh provider.
        if (cameraStarted) ProcessCameraProvider.shutdown().let { f -> StandInCamera.waitFor { f.isDone } }
    }

    @Test
    fun startShowsPreviewGuideButtonsAndTheIndexStatus() {
        // check runs right after onCreate, when estado must still be cargando_indice. Only later,
        // once loading ends, does it turn to apunta_carta.
        val act = launch { assertEquals(it.getString(R.string.cargando_indice), it.findViewById<OverlayView>(R.id.overlay).estado) }
        val overlay = act.findViewById<OverlayView>(R.id.overlay)
        assertNotNull(act.findViewById(R.id.preview))
        assertEquals(listOf("Mi colección", "Códice", "Mesa"),
            listOf(R.id.btnColeccion, R.id.btnCodice, R.id.btnMesa).map { act.findViewById<Button>(it).text })
        StandInCamera.waitFor { overlay.estado == act.getString(R.string.apunta_carta) }
        // analyzer stays null until CameraX has bound ImageAnalysis and subscribed startCamera's
        // analyzer.
        StandInCamera.waitFor { StandInCamera.analyzer() != null }
    }

    @Test
    fun withoutPermissionItAsksAndARefusalOrCancelShowsSinCamara() {
        // Without install or a grant, building the activity makes it request CAMERA with request
        // code 1.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // A denial, and then an empty result such as a cancelled request, must each show the
        // sin_camara toast. The reset makes the second check see a new toast.
        act.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(act.getString(R.string.sin_camara), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        act.onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        assertEquals(act.getString(R.string.sin_camara), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGrantedRequestStartsTheCamera() {
        // install must come before the activity is built so that binding finds a back camera.
        // cameraStarted is set by hand here because launch is not used.
        StandInCamera.install()
        cameraStarted = true
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The permission is granted on the application first so that checks made inside the
        // callback pass. A null toast then means no sin_camara message appeared.
        act.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        StandInCamera.waitFor { StandInCamera.analyzer() != null }
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buttonsOpenTheCollectionAndTheWebPages() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Returns the next intent the activity started and consumes it, so each click is checked
        // against its own intent.
        fun click(id: Int): Intent {
            act.findViewById<Button>(id).performClick()
            return shadowOf(act).nextStartedActivity
        }
        assertEquals(CollectionActivity::class.java.name, click(R.id.btnColeccion).component!!.className)
        for ((id, url) in listOf(R.id.btnCodice to "https://maker.example/proyectos/codice-myl",
            R.id.btnMesa to "https://maker.example/proyectos/oro-inicial")) {
            val i = click(id)
            assertEquals(WebActivity::class.java.name, i.component!!.className)
            assertEquals(url, i.getStringExtra(WebActivity.EXTRA_URL))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCardHeldToTheCameraIsConfirmedAddedAndAnnounced() {
        val act = launch()
        val overlay = act.findViewById<OverlayView>(R.id.overlay)
        StandInCamera.waitFor { overlay.estado == act.getString(R.string.apunta_carta) && StandInCamera.analyzer() != null }
        // The guide is asked for the upright scene, which is H (480) wide and W (640) tall.
        val guide = overlay.guia(StandInCamera.H.toFloat(), StandInCamera.W.toFloat())
        val db = CollectionDb(act)
        val empty = StandInCamera.scene(null, guide)
        // Eight frames with no card add nothing and leave progreso at 0.
        repeat(8) { StandInCamera.show(empty) }
        assertEquals(0, db.total())
        assertEquals(0f, overlay.progreso)

        // Shows a card until it is confirmed; returns how many frames that took.
        fun hold(ruta: String, upsideDown: Boolean): Int {
            val scene = StandInCamera.scene(ruta, guide, upsideDown)
            // Up to six frames are shown. Each frame that does not confirm must already have
            // raised progreso above 0.
            for (n in 1..6) {
                StandInCamera.show(scene)
                if (overlay.confirmada) return n
                assertTrue(overlay.progreso > 0f)
            }
            throw AssertionError("$ruta not confirmed")
        }
        // The card must be confirmed within four frames. Confirming adds it to the collection and
        // plays exactly one tone.
        assertTrue(hold("primera-era/002", false) <= 4)
        assertEquals("Caballero Azul · Primera Era (1 en colección)", overlay.estado)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        // Five frames without a card keep the confirmation; the sixth reopens the vote.
        repeat(5) { StandInCamera.show(empty) }
        assertTrue(overlay.confirmada)
        StandInCamera.show(empty)
        assertFalse(overlay.confirmada)

        // A card held upside down is confirmed too. After it, estado shows 2, the collection's
        // total, although this card has one copy.
        assertTrue(hold("primera-era/001", true) <= 4)
        assertEquals("Dragón de Oro · Primera Era (2 en colección)", overlay.estado)
        assertEquals(listOf("oro-001", "oro-002"), db.all().map { it.clave }.sorted())
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }
}

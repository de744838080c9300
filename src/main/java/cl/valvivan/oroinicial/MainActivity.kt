/*
 * Recognises cards held inside an on-screen guide and adds each confirmed one to the local
 * collection. The card index loads on a background thread while the back camera starts once
 * permission is granted. Each analysis frame goes to procesar on one executor thread, where it
 * becomes an upright grey crop that matches the overlay's guide, and the index candidates for that
 * crop feed the Voting object. A non-null vote is stored, beeped and shown on the overlay from the
 * UI thread.
 */
package cl.valvivan.oroinicial

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var db: CollectionDb
    /**
     * Stays null until the background load in onCreate finishes, and procesar drops every frame
     * while it is null.
     */
    private var index: CardIndex? = null
    private lateinit var overlay: OverlayView

    private val voting = Voting()
    private val analyzerExecutor = Executors.newSingleThreadExecutor()
    private val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)

    /**
     * Name of the last confirmed card, written on the UI thread; while it is set, an idle frame
     * keeps that name on screen instead of the aiming prompt.
     */
    @Volatile private var ultimoConfirmado: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        overlay = findViewById(R.id.overlay)
        db = CollectionDb(this)
        overlay.estado = getString(R.string.cargando_indice)

        findViewById<Button>(R.id.btnColeccion).setOnClickListener {
            startActivity(Intent(this, CollectionActivity::class.java))
        }
        findViewById<Button>(R.id.btnCodice).setOnClickListener {
            abrirWeb("https://maker.example/proyectos/codice-myl")
        }
        findViewById<Button>(R.id.btnMesa).setOnClickListener {
            abrirWeb("https://maker.example/proyectos/oro-inicial")
        }

        // The index is loaded off the main thread and then published through runOnUiThread, so
        // procesar sees either null or a finished index.
        CoroutineScope(Dispatchers.IO).launch {
            val idx = CardIndex.load(this@MainActivity)
            runOnUiThread {
                index = idx
                overlay.estado = getString(R.string.apunta_carta)
                overlay.invalidate()
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) startCamera() else
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
    }

    override fun onRequestPermissionsResult(
        code: Int, perms: Array<out String>, res: IntArray
    ) {
        super.onRequestPermissionsResult(code, perms, res)
        // firstOrNull sends an empty result array, as on a cancelled request, to the no-camera
        // toast.
        if (code == 1 && res.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            startCamera()
        else Toast.makeText(this, R.string.sin_camara, Toast.LENGTH_LONG).show()
    }

    private fun abrirWeb(url: String) {
        startActivity(Intent(this, WebActivity::class.java).putExtra(WebActivity.EXTRA_URL, url))
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor because CameraX use cases are bound on the main
        // thread.
        future.addListener({
            val provider = future.get()
            val view = findViewById<PreviewView>(R.id.preview)
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(analyzerExecutor) { procesar(it) }
            provider.unbindAll()
            provider.bindToLifecycle(
                this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis
            )
        }, ContextCompat.getMainExecutor(this))
    }

    // Pasa el plano Y a gris, lo endereza, recorta la guía y consulta el índice
    // con la carta derecha y girada 180°; el resultado pasa por la votación.
    private fun procesar(img: ImageProxy) {
        val idx = index
        // The frame must still be closed, or CameraX delivers no further images to the analyzer.
        if (idx == null) { img.close(); return }
        val plane = img.planes[0]
        val w = img.width; val h = img.height
        val buf = plane.buffer; val rowStride = plane.rowStride
        val gray = FloatArray(w * h)
        // Rows can be padded past the image width, so each row is read at rowStride and only its
        // first w bytes are used.
        val row = ByteArray(rowStride)
        buf.rewind()
        for (y in 0 until h) {
            buf.position(y * rowStride)
            // The last row in the buffer may be shorter than rowStride, hence the minOf with
            // remaining().
            buf.get(row, 0, minOf(rowStride, buf.remaining()))
            for (x in 0 until w) gray[y * w + x] = (row[x].toInt() and 0xFF).toFloat()
        }
        val rot = img.imageInfo.rotationDegrees
        // Closed as soon as the pixels are copied and before the slower rotation and hashing, so
        // the camera can hand over the next frame.
        img.close()
        val (rp, rw, rh) = rotar(gray, w, h, rot)

        // recorta la guía: mismo ALTO_FRAC/RATIO que OverlayView
        val hh = (rh * OverlayView.ALTO_FRAC).toInt()
        // Worked example: a 480×640 upright frame gives hh = 460, ww = 321, x0 = 79 and y0 = 90;
        // coerceAtMost keeps the crop inside frames that are too narrow.
        val ww = (hh * OverlayView.RATIO).toInt().coerceAtMost(rw)
        val x0 = (rw - ww) / 2; val y0 = (rh - hh) / 2
        val crop = FloatArray(ww * hh)
        for (y in 0 until hh) {
            System.arraycopy(rp, (y0 + y) * rw + x0, crop, y * ww, ww)
        }
        val candidatos = idx.query(PHash.hashGray(crop, ww, hh), PHash.hashGray(PHash.rotate180(crop), ww, hh))
        val voto = voting.frame(candidatos)

        runOnUiThread {
            // A frame still in analysis at onDestroy posts here after the tone and db are released.
            if (isDestroyed) return@runOnUiThread
            if (voto != null) {
                db.add(voto)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 180)
                ultimoConfirmado = voto.nombre
                overlay.confirmada = true
                overlay.estado = "${voto.nombre} · ${voto.edicion} (${db.total()} en colección)"
            } else if (voting.confirmado == null) {
                overlay.confirmada = false
                // no resetear el estado si ya hay un nombre confirmado visible
                if (ultimoConfirmado == null || voting.progreso() > 0f)
                    overlay.estado = getString(R.string.apunta_carta)
            }
            overlay.progreso = voting.progreso()
            overlay.invalidate()
        }
    }

    private fun rotar(g: FloatArray, w: Int, h: Int, deg: Int): Triple<FloatArray, Int, Int> {
        if (deg == 0) return Triple(g, w, h)
        return when (deg) {
            180 -> Triple(PHash.rotate180(g), w, h)
            90 -> {
                val r = FloatArray(g.size)
                // Pixel (x, y) lands in row x, column h-1-y, a clockwise turn: with w=4 and h=3,
                // (0,0) goes to index 2, the top-right of the 3-wide result.
                for (y in 0 until h) for (x in 0 until w) r[x * h + (h - 1 - y)] = g[y * w + x]
                Triple(r, h, w)
            }
            else -> { // 270
                val r = FloatArray(g.size)
                // Pixel (x, y) lands in row w-1-x, column y, a counter-clockwise turn: with w=4
                // and h=3, (0,0) goes to index 9, the bottom-left.
                for (y in 0 until h) for (x in 0 until w) r[(w - 1 - x) * h + y] = g[y * w + x]
                Triple(r, h, w)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        analyzerExecutor.shutdown()
        tone.release()
        db.close()
    }
}

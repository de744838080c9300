/*
 * Simulates the back camera for tests. install must run before MainActivity binds; it adds a
 * camera with orientation 90 and several stream sizes to ShadowCameraManager. analyzer follows
 * private CameraX fields by reflection to the analyzer subscribed on the bound ImageAnalysis, and
 * it stays null until binding has finished. scene paints a card picture into the guide of an
 * upright grey frame. show turns that frame into the sensor's orientation, wraps it in Proxy-built
 * ImageProxy objects and calls analyze on the calling thread. waitFor pumps the main looper while
 * background work finishes.
 */
package cl.valvivan.oroinicial

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Stand-in for the phone's back camera, a device that Robolectric lacks. It registers a back camera
 * with Robolectric's ShadowCameraManager, so that MainActivity.startCamera binds its Preview and
 * ImageAnalysis, and hands frames (one Y plane of W x H and their rotationDegrees) to the analyzer
 * that startCamera set. No frames arrive by themselves.
 */
object StandInCamera {
    const val W = 640
    const val H = 480
    /**
     * The stride is 64 bytes wider than W, so every row but the last carries padding that a reader
     * must skip using getRowStride.
     */
    private const val ROW_STRIDE = 704

    fun install() {
        // Sensor orientation 90 matches the 90 rotationDegrees that show reports for each frame.
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(ch).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            val map = StreamConfigurationMapBuilder.newBuilder()
            // Each of the three formats gets the same four sizes, and one of them is W × H.
            for (f in intArrayOf(0x21, 0x22, 0x23)) for (s in listOf(1920 to 1080, 1280 to 720, W to H, 320 to 240))
                map.addOutputSize(f, Size(s.first, s.second))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java))
            .addCamera("0", ch)
    }

    /** The analyzer that startCamera set, or null while nothing is bound. */
    fun analyzer(): ImageAnalysis.Analyzer? {
        val future = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication())
        if (!future.isDone) return null
        // Follows private fields from the provider to its repository of lifecycle cameras. The
        // lookup depends on these internal CameraX names.
        val repo = field(field(future.get(), "lifecycleCameraProvider"), "lifecycleCameraRepository")
        val cams = repo!!.javaClass.getDeclaredMethod("getLifecycleCameras")
            .apply { isAccessible = true }.invoke(repo) as Collection<*>
        // Takes the first ImageAnalysis among the use cases of all bound cameras.
        val analysis = cams.flatMap { (it as LifecycleCamera).useCases }
            .filterIsInstance<ImageAnalysis>().firstOrNull() ?: return null
        // Reads the analyzer field that ImageAnalysis keeps, which is null while no analyzer is
        // set.
        return field(analysis, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer?
    }

    /** Hands the analyzer a frame of the scene, which is upright once turned by 90°. */
    fun show(scene: IntArray) {
        // 704 × 479 + 640 = 337,856 bytes.
        val y = ByteArray(ROW_STRIDE * (H - 1) + W) // the last row is not padded
        // Frame pixel (r, c) takes scene row c, column H-1-r, so frame (0, 0) is the scene's
        // top-right pixel. Turning the frame 90° clockwise gives the scene back. Lumas 128 to 255
        // become negative bytes, so a reader must mask them as unsigned.
        for (r in 0 until H) for (c in 0 until W) y[r * ROW_STRIDE + c] = scene[c * H + H - 1 - r].toByte()
        // The proxies answer by method name alone. Any other method called on them returns null.
        val plane = fake<ImageProxy.PlaneProxy>(
            "getRowStride" to ROW_STRIDE, "getPixelStride" to 1, "getBuffer" to ByteBuffer.wrap(y))
        // Every frame reports timestamp 0.
        val info = fake<ImageInfo>("getRotationDegrees" to 90, "getTimestamp" to 0L)
        analyzer()!!.analyze(fake<ImageProxy>("getWidth" to W, "getHeight" to H,
            "getFormat" to ImageFormat.YUV_420_888, "getPlanes" to arrayOf(plane), "getImageInfo" to info))
    }

    /**
     * An upright H x W scene of grey luma, with the card picture cdn/menu/<ruta>.webp of the
     * thumbnail stand-in filling the guide, or with no card when ruta is null.
     */
    fun scene(ruta: String?, guide: RectF, upsideDown: Boolean = false): IntArray {
        // Outside the guide every pixel keeps luma 128.
        val out = IntArray(W * H) { 128 }
        val pic = ruta?.let { File("stubs/thumbs/cdn/menu/$it.webp").inputStream().use(BitmapFactory::decodeStream) }
            ?: return out
        val px = IntArray(pic.width * pic.height).also { pic.getPixels(it, 0, pic.width, 0, 0, pic.width, pic.height) }
        // r runs over W (640) rows and c over H (480) columns. Each pixel centre inside the guide
        // takes the picture's pixel at the same relative position, clamped to the picture's edges.
        for (r in 0 until W) for (c in 0 until H) if (guide.contains(c + .5f, r + .5f)) {
            val x = ((c + .5f - guide.left) / guide.width() * pic.width).toInt().coerceIn(0, pic.width - 1)
            val y = ((r + .5f - guide.top) / guide.height() * pic.height).toInt().coerceIn(0, pic.height - 1)
            out[r * H + c] = luma(px[y * pic.width + x])
        }
        // Reversing the whole row-major array turns the scene by 180°.
        if (upsideDown) out.reverse()
        return out
    }

    /**
     * Weighted sum of red, green and blue in thousandths, with 500 added to round to the nearest.
     * White gives (255000 + 500) / 1000 = 255.
     */
    fun luma(c: Int) = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c) + 500) / 1000

    /** Runs the main looper, 10 ms at a time, until cond holds (20 s at most). */
    fun waitFor(cond: () -> Boolean) {
        // Each of the 2000 steps advances Robolectric's clock by 10 ms and also sleeps 10 ms of
        // real time, so work on other threads can finish.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * getDeclaredField finds only fields declared on the object's own runtime class, not inherited
     * ones.
     */
    private fun field(o: Any?, name: String): Any? =
        o!!.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    private inline fun <reified T> fake(vararg answers: Pair<String, Any>): T {
        val map = mapOf(*answers)
        // Every call on the proxy returns the answer stored under the method's name, whatever the
        // arguments.
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> map[m.name] } as T
    }
}

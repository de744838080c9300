package cl.valvivan.oroinicial

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cache de miniaturas .webp desde un CDN. LRU en memoria; sin disco.
 */
object Thumbs {
    private const val BASE = "https://thumbs.example/menu/"
    /**
     * sizeOf is not overridden, so the limit is 120 entries whatever the bitmap sizes.
     */
    private val cache = LruCache<String, Bitmap>(120)
    private val scope = MainScope()

    /** Entrega el bitmap por callback en el hilo principal; no entrega nada si falla la red. */
    fun load(ruta: String, cb: (Bitmap) -> Unit) {
        // On a cache hit the callback runs synchronously on the caller's thread.
        cache.get(ruta)?.let { cb(it); return }
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                try {
                    val conn = URL("$BASE${ruta}.webp").openConnection().apply {
                        connectTimeout = 6000; readTimeout = 8000
                    }
                    // decodeStream returning null, like any exception, ends the job with no
                    // callback and no cache entry.
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) { null }
            } ?: return@launch
            cache.put(ruta, bmp)
            cb(bmp)
        }
    }
}

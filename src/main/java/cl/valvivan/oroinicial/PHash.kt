package cl.valvivan.oroinicial

import kotlin.math.PI
import kotlin.math.cos

/**
 * Perceptual hash (pHash):
 *
 *   resize a 64x64 (promedio por cajas, coordenadas proporcionales) → DCT-II
 *   2D (factor 2, sin normalizar) → tomar el bloque superior-izquierdo 16x16 → 256 bits:
 *   bit = coeff > mediana de los 256 coeficientes.
 */
object PHash {
    /**
     * Side of the square the image is resized to and the DCT input; COS and all index math depend
     * on it.
     */
    const val SIZE = 64
    /**
     * The 16x16 low-frequency block gives 256 coefficients, one per hash bit, so 32 bytes.
     */
    const val HASH_SIDE = 16

    // Tabla coseno precalculada cos(pi*u*(2x+1)/128)
    private val COS = Array(SIZE) { u ->
        DoubleArray(SIZE) { x -> cos(PI * u * (2 * x + 1) / (2 * SIZE)) }
    }

    /** Promedio por cajas de límites enteros proporcionales (al menos un píxel por caja). */
    fun resize(gray: FloatArray, w: Int, h: Int): DoubleArray {
        val out = DoubleArray(SIZE * SIZE)
        for (dy in 0 until SIZE) {
            val y0 = dy * h / SIZE
            // maxOf keeps every box at least one row tall when h < 64, repeating rows. For h = 10
            // and dy = 0, y1 is 1, not 0. coerceAtMost keeps the last box inside the image.
            val y1 = maxOf(y0 + 1, (dy + 1) * h / SIZE).coerceAtMost(h)
            for (dx in 0 until SIZE) {
                val x0 = dx * w / SIZE
                val x1 = maxOf(x0 + 1, (dx + 1) * w / SIZE).coerceAtMost(w)
                var sum = 0.0
                for (y in y0 until y1) {
                    // gray is row-major with w values per row, so it needs at least w * h entries.
                    var i = y * w + x0
                    for (x in x0 until x1) sum += gray[i++]
                }
                out[dy * SIZE + dx] = sum / ((y1 - y0) * (x1 - x0))
            }
        }
        return out
    }

    private fun dct2d(px: DoubleArray): DoubleArray {
        val tmp = DoubleArray(SIZE * SIZE)
        // filas
        for (x in 0 until SIZE) for (u in 0 until SIZE) {
            var s = 0.0
            // This pass runs down each column, so u is the vertical frequency and v in the second
            // pass is the horizontal one. The unnormalized factor 4 overall does not change any
            // bit, because bits only compare coefficients against their own median.
            for (y in 0 until SIZE) s += px[y * SIZE + x] * COS[u][y]
            tmp[u * SIZE + x] = 2 * s
        }
        val out = DoubleArray(SIZE * SIZE)
        // columnas
        for (u in 0 until SIZE) for (v in 0 until SIZE) {
            var s = 0.0
            for (x in 0 until SIZE) s += tmp[u * SIZE + x] * COS[v][x]
            out[u * SIZE + v] = 2 * s
        }
        return out
    }

    /** 64x64 escala de grises → 32 bytes (1 bit por coeficiente del bloque 16x16). */
    fun hash(px64: DoubleArray): ByteArray {
        val dct = dct2d(px64)
        val block = DoubleArray(HASH_SIDE * HASH_SIDE)
        for (u in 0 until HASH_SIDE) for (v in 0 until HASH_SIDE) {
            // The DC term at u = 0, v = 0 is included in the block.
            block[u * HASH_SIDE + v] = dct[u * SIZE + v]
        }
        val sorted = block.clone()
        sorted.sort()
        // With 256 values the median is the mean of the two middle ones. The comparison is strict,
        // so values equal to the median give 0 bits.
        val median = (sorted[127] + sorted[128]) / 2.0
        val bits = ByteArray(32)
        for (i in 0 until 256) {
            // Bits are packed MSB-first: i = 9 goes to byte 1, mask 0x40.
            if (block[i] > median) bits[i / 8] = (bits[i / 8].toInt() or (0x80 shr (i % 8))).toByte()
        }
        return bits
    }

    fun hashGray(gray: FloatArray, w: Int, h: Int): ByteArray = hash(resize(gray, w, h))

    /** Imagen girada 180°: índice espejado (flen-1-idx). */
    fun rotate180(gray: FloatArray): FloatArray {
        val n = gray.size
        // Reversing a row-major w x h array rotates it 180° and keeps the same w and h.
        return FloatArray(n) { idx -> gray[n - 1 - idx] }
    }

    fun hamming(a: ByteArray, b: ByteArray, offset: Int): Int {
        var d = 0
        // b must hold offset + 32 bytes. The result ranges from 0 to 256. Without the mask, a
        // negative byte sign-extends and a mixed-sign pair counts 24 extra bits.
        for (k in 0 until 32) d += Integer.bitCount((a[k].toInt() xor b[offset + k].toInt()) and 0xFF)
        return d
    }
}

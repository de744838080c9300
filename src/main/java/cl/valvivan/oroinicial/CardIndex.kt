/*
 * Finds the cards whose stored image hashes lie closest to a scanned card's hashes. load reads a
 * binary blob of 32-byte hashes and a JSON array of metadata rows, then checks that there is
 * exactly one hash per row. query scans every stored hash and keeps the k best matches in a small
 * sorted buffer. It turns each match into a Candidate, with a confidence that falls as the
 * distance grows.
 */
package cl.valvivan.oroinicial

import android.content.Context

import org.json.JSONArray

/** Índice local cargado desde assets/indice_myl.bin (+ meta json). */
class CardIndex(
    private val hashes: ByteArray,           // N * 32 bytes
    private val meta: List<Array<String>>,   // clave, nombre, edicion, numero, ruta
) {
    val size: Int get() = meta.size

    /** k-NN por distancia hamming: devuelve los k más cercanos (ascendente). */
    fun query(h0: ByteArray, h180: ByteArray, k: Int = 3): List<Candidate> {
        // Slot i in meta pairs with bytes i*32 until i*32+32 in hashes, which load enforces.
        val n = meta.size
        // bestD and bestI stay sorted ascending by distance, and unused slots keep MAX_VALUE and
        // -1.
        val bestD = IntArray(k) { Int.MAX_VALUE }
        val bestI = IntArray(k) { -1 }
        for (i in 0 until n) {
            val o = i * 32
            // Comparing against the hash and its 180° variant lets an upside-down card match too,
            // keeping the smaller distance.
            val d = minOf(PHash.hamming(h0, hashes, o), PHash.hamming(h180, hashes, o))
            // A candidate enters only if it beats the current worst kept slot, and the old worst
            // is dropped.
            if (d < bestD[k - 1]) {
                var j = k - 1
                // Strict > means an equal distance stays behind earlier indices, so ties keep the
                // lower index first.
                while (j > 0 && bestD[j - 1] > d) {
                    bestD[j] = bestD[j - 1]; bestI[j] = bestI[j - 1]; j--
                }
                bestD[j] = d; bestI[j] = i
            }
        }
        // With fewer than k cards, unfilled slots stay -1 and are dropped here.
        return (0 until k).filter { bestI[it] >= 0 }.map { j ->
            val m = meta[bestI[j]]
            // Confidence is 1 − d/128, clamped at 0: d=32 gives 0.75, and any d ≥ 128 gives 0.
            Candidate(m[0], m[1], m[2], m[3], m[4], bestD[j],
                (1f - bestD[j] / 128f).coerceAtLeast(0f))
        }
    }

    companion object {
        fun load(ctx: Context): CardIndex {
            val bin = ctx.assets.open("indice_myl.bin").use { it.readBytes() }
            val metaTxt = ctx.assets.open("indice_myl_meta.json").use {
                it.readBytes().toString(Charsets.UTF_8)
            }
            val arr = JSONArray(metaTxt)
            val meta = (0 until arr.length()).map { k ->
                val row = arr.getJSONArray(k)
                arrayOf(
                    row.getString(0), row.getString(1), row.getString(2),
                    row.getString(3), row.getString(4),
                )
            }
            // Each metadata row needs exactly 32 hash bytes, or query would read out of range or
            // skip rows.
            require(bin.size == meta.size * 32) { "índice y meta no calzan" }
            return CardIndex(bin, meta)
        }
    }
}

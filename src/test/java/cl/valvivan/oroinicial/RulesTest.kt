/*
 * Unit checks for the hash, index, vote and collection rules. bits(n) builds 32-byte hashes whose
 * first n bits are set, so bits(a) and bits(b) differ in exactly |a - b| bits, which makes
 * distances easy to predict. index packs such hashes into one CardIndex with numbered meta rows. c
 * builds candidates with a chosen distance and confianza to feed Voting frame by frame.
 * CollectionDb needs a real-clock gap between adds for its ordering to be predictable.
 */
package cl.valvivan.oroinicial

import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.cos
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the scan and the collection: PHash, CardIndex, Voting and CollectionDb. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /** A hash whose first n bits are set. */
    private fun bits(n: Int) = ByteArray(32).also { for (i in 0 until n) it[i / 8] = (it[i / 8].toInt() or (0x80 shr i % 8)).toByte() }

    /**
     * Concatenates the 32-byte hashes so entry i sits at offset 32·i. Each entry gets the meta row
     * clave "c$i", nombre "n$i", edicion "e", numero "$i" and ruta "r$i".
     */
    private fun index(vararg hashes: ByteArray) = CardIndex(hashes.reduce(ByteArray::plus),
        hashes.indices.map { arrayOf("c$it", "n$it", "e", "$it", "r$it") })

    @Test
    fun phashResizeRotateHashAndHamming() {
        // Upscaling repeats each pixel over whole boxes; downscaling averages each box.
        val up = PHash.resize(floatArrayOf(0f, 100f, 200f, 300f, 400f, 500f), 3, 2)
        // The 3×2 source is stretched to 64×64, so the corners take source pixels 0, 2, 3 and 5 in
        // row-major order: 0, 200, 300 and 500.
        assertEquals(listOf(0.0, 200.0, 300.0, 500.0), listOf(up[0], up[63], up[63 * 64], up[64 * 64 - 1]))
        // A 128×96 checkerboard of 0 and 100 averages to exactly 50 in every box of the 64×64
        // result.
        val checks = FloatArray(128 * 96) { if ((it / 128 + it % 128) % 2 == 0) 0f else 100f }
        assertTrue(PHash.resize(checks, 128, 96).all { it == 50.0 })
        assertArrayEquals(floatArrayOf(3f, 2f, 1f), PHash.rotate180(floatArrayOf(1f, 2f, 3f)), 0f)

        // A single cosine wave sets (or, negated, clears) the bit of its own coefficient, u down, v
        // across, packed MSB-first: (1,0) is bit 16, byte 2 mask 0x80; (0,3) is bit 3, byte 0 mask 0x10.
        fun wave(u: Int, v: Int, a: Double) = FloatArray(64 * 64) { i ->
            (a * cos(PI * u * (2 * (i / 64) + 1) / 128) * cos(PI * v * (2 * (i % 64) + 1) / 128)).toFloat()
        }
        // Reads bit i MSB-first, e.g. bit 16 is byte 2, mask 0x80.
        fun bit(h: ByteArray, i: Int) = h[i / 8].toInt() and (0x80 shr i % 8) != 0
        assertTrue(bit(PHash.hashGray(wave(1, 0, 100.0), 64, 64), 16))
        assertTrue(!bit(PHash.hashGray(wave(1, 0, -100.0), 64, 64), 16))
        assertTrue(bit(PHash.hashGray(wave(0, 3, 100.0), 64, 64), 3))
        // Against an all-zero hash the distance counts set bits, so this wave's hash has exactly
        // 128 of its 256 bits set.
        assertEquals(128, PHash.hamming(PHash.hashGray(wave(1, 0, 100.0), 64, 64), ByteArray(32), 0))

        // Bytes of either sign count only their differing bits, read at the offset given.
        val b = ByteArray(32) + ByteArray(32) { 0x7F }
        assertEquals(32, PHash.hamming(ByteArray(32) { 0x80.toByte() }, b, 0))
        assertEquals(256, PHash.hamming(ByteArray(32) { 0x80.toByte() }, b, 32))
    }

    @Test
    fun cardIndexTopKOrderTiesConfianzaAndLoad() {
        // Either the upright or the turned hash matches; equal distances keep the earlier entry.
        val top = index(bits(40), bits(10), bits(10), bits(0), bits(200)).query(ByteArray(32), bits(200))
        assertEquals(listOf("c3" to 0, "c4" to 0, "c1" to 10), top.map { it.clave to it.dist })
        // confianza is 1 - dist/128, so distance 10 gives 1 - 10/128.
        assertEquals(listOf(1f, 1f, 1f - 10 / 128f), top.map { it.confianza })
        assertEquals(listOf("n3", "e", "3", "r3"), top[0].let { listOf(it.nombre, it.edicion, it.numero, it.ruta) })
        // Fewer entries than k; a distance of 128 or more gives confianza 0.
        val far = index(bits(200)).query(ByteArray(32), ByteArray(32))
        assertEquals(listOf(200 to 0f), far.map { it.dist to it.confianza })

        val app = RuntimeEnvironment.getApplication()
        // The app's own packaged index has three cards.
        assertEquals(3, CardIndex.load(app).size)
        // An asset pair whose bin is one byte longer than 32 per meta row is refused.
        val apk = File.createTempFile("assets", ".apk")
        ZipOutputStream(apk.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("assets/indice_myl.bin")); z.write(ByteArray(33))
            z.putNextEntry(ZipEntry("assets/indice_myl_meta.json")); z.write("""[["a","b","c","d","e"]]""".toByteArray())
        }
        val assets = AssetManager::class.java.getConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val ctx = object : ContextWrapper(app) { override fun getAssets() = assets }
        assertEquals("índice y meta no calzan", assertThrows(IllegalArgumentException::class.java) { CardIndex.load(ctx) }.message)
    }

    /**
     * The candidate's clave and nombre are both the given name. Only dist and confianza vary
     * between calls.
     */
    private fun c(nombre: String, dist: Int, confianza: Float) = Candidate(nombre, nombre, "e", "1", "r", dist, confianza)

    @Test
    fun votingThresholdMarginConfirmDistanceAndReset() {
        // 0.9 a frame reaches the threshold 3 on the fourth frame; progreso is capped at 1.
        val v = Voting()
        // Three frames sum to 2.7, and progreso reads 2.7/3 = 0.9. The fourth reaches 3.6 and
        // returns A. A fifth frame returns null because a confirmation is reported only once.
        repeat(3) { assertNull(v.frame(listOf(c("A", 13, 0.9f)))) }
        assertEquals(0.9f, v.progreso(), 1e-5f)
        assertEquals("A", v.frame(listOf(c("A", 13, 0.9f)))?.nombre)
        assertEquals(1f, v.progreso())
        assertNull(v.frame(listOf(c("A", 13, 0.9f))))

        // Leader 3.2 against 2.2 is under the margin 1.5; 4.0 against 2.2 passes it.
        val m = Voting()
        repeat(4) { assertNull(m.frame(listOf(c("A", 20, 0.8f), c("B", 30, 0.55f)))) }
        assertEquals("A", m.frame(listOf(c("A", 20, 0.8f)))?.nombre)

        // Votes from distances 81..86 count but confirm only once a frame comes within 80.
        val d = Voting()
        // Five frames at distance 84 sum to 4.5, over the threshold, yet confirm nothing. The
        // sixth, at 80, confirms and returns that frame's candidate with dist 80.
        repeat(5) { assertNull(d.frame(listOf(c("A", 84, 0.9f)))) }
        assertEquals(80, d.frame(listOf(c("A", 80, 0.9f)))?.dist)

        // Six frames in a row with no card within distMax (86) reset the vote, also after a
        // confirmation; a useful frame in between starts the count again.
        repeat(5) { d.frame(listOf(c("A", 87, 1f))) }
        assertEquals(80, d.confirmado?.dist)
        d.frame(emptyList())
        assertNull(d.confirmado)
        assertEquals(0f, d.progreso())
        d.frame(listOf(c("A", 10, 0.5f)))
        repeat(5) { d.frame(emptyList()) }
        d.frame(listOf(c("A", 10, 0.5f)))
        repeat(5) { d.frame(emptyList()) }
        // The two votes of 0.5 sum to 1.0 over the threshold 3, giving 1/3. Only five empty frames
        // came between them, so the first vote was kept.
        assertEquals(1f / 3f, d.progreso(), 1e-5f)
        d.frame(emptyList())
        assertEquals(0f, d.progreso())
    }

    @Test
    fun collectionDbAddRemoveOrderAndTotal() {
        val db = CollectionDb(RuntimeEnvironment.getApplication())
        // CollectionDb stamps rows with the real clock, which Robolectric's clock does not move.
        fun later() = Thread.sleep(2)
        assertEquals(0, db.total())
        db.add(Candidate("a", "A", "E", "1", "ra", 5, 0.9f)); later()
        db.add(Candidate("b", "B", "E", "2", "rb", 5, 0.9f)); later()
        // A repeated clave adds a copy to the existing row and keeps that row's nombre, edicion,
        // numero and ruta. The row's last add is the newest, so a lists before b.
        db.add(Candidate("a", "otro nombre", "F", "9", "rz", 5, 0.9f)); later()
        assertEquals(listOf(OwnedCard("a", "A", "E", "1", "ra", 2), OwnedCard("b", "B", "E", "2", "rb", 1)), db.all())
        assertEquals(3, db.total())
        // Removing leaves the order as it was; an unknown clave changes nothing; zero deletes the row.
        db.remove("a"); db.remove("zz")
        assertEquals(listOf("a" to 1, "b" to 1), db.all().map { it.clave to it.cantidad })
        // The second remove takes a's count from 1 to 0, which deletes its row and drops the total
        // to 1.
        db.remove("a")
        assertEquals(listOf("b"), db.all().map { it.clave })
        assertEquals(1, db.total())
    }
}

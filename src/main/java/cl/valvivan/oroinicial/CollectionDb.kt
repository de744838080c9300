/*
 * Stores the user's card collection in SQLite, with one row per clave and a copy count. add
 * increments an existing row or inserts a new one with count 1, and remove decrements and deletes
 * the row at zero. all lists the rows by last update time, newest first, and total sums every
 * copy. Every method opens the helper's database on demand.
 */
package cl.valvivan.oroinicial

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Colección local mínima: una fila por carta, con cantidad. */
class CollectionDb(ctx: Context) : SQLiteOpenHelper(ctx, "coleccion.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE cartas (
                clave TEXT PRIMARY KEY,
                nombre TEXT NOT NULL,
                edicion TEXT NOT NULL,
                numero TEXT NOT NULL,
                ruta TEXT NOT NULL,
                cantidad INTEGER NOT NULL DEFAULT 1,
                actualizada INTEGER NOT NULL
            )"""
        )
    }

    /**
     * With schema version fixed at 1, this is never triggered.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun add(c: Candidate) {
        val db = writableDatabase
        // The update is tried first, and its affected-row count decides whether an insert is
        // needed.
        val upd = db.compileStatement(
            "UPDATE cartas SET cantidad = cantidad + 1, actualizada = ? WHERE clave = ?"
        )
        upd.bindLong(1, System.currentTimeMillis())
        upd.bindString(2, c.clave)
        // Zero rows changed means the clave is new, so a row is inserted with count 1. Otherwise
        // only the count and timestamp change, and the stored nombre and other fields stay as
        // first saved.
        if (upd.use { it.executeUpdateDelete() } == 0) {
            val v = ContentValues().apply {
                put("clave", c.clave)
                put("nombre", c.nombre)
                put("edicion", c.edicion)
                put("numero", c.numero)
                put("ruta", c.ruta)
                put("cantidad", 1)
                put("actualizada", System.currentTimeMillis())
            }
            db.insert("cartas", null, v)
        }
    }

    fun remove(clave: String) {
        val db = writableDatabase
        // For an unknown clave both statements affect nothing. actualizada is not touched, so the
        // list order stays the same after a removal.
        db.execSQL("UPDATE cartas SET cantidad = cantidad - 1 WHERE clave = ?", arrayOf(clave))
        // A count of 1 drops to 0 and the row is deleted here, so no row with zero copies remains.
        db.execSQL("DELETE FROM cartas WHERE clave = ? AND cantidad <= 0", arrayOf(clave))
    }

    fun all(): List<OwnedCard> {
        val out = mutableListOf<OwnedCard>()
        readableDatabase.rawQuery(
            "SELECT clave, nombre, edicion, numero, ruta, cantidad FROM cartas ORDER BY actualizada DESC",
            null
        ).use { c ->
            while (c.moveToNext()) {
                out.add(OwnedCard(c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getInt(5)))
            }
        }
        return out
    }

    fun total(): Int {
        // SUM over an empty table is NULL, so COALESCE makes the result 0.
        readableDatabase.rawQuery("SELECT COALESCE(SUM(cantidad),0) FROM cartas", null).use { c ->
            c.moveToFirst(); return c.getInt(0)
        }
    }
}

/*
 * Shows the owned-card list from CollectionDb in a RecyclerView and lets the user remove one copy
 * with a long press. onCreate opens the database and wires the adapter, then calls refrescar,
 * which reloads every row and updates the title. The adapter binds each row's text and loads its
 * thumbnail asynchronously through Thumbs. A confirmed removal writes to the database and then
 * calls refrescar again. The database helper lives as long as the activity and is closed in
 * onDestroy.
 */
package cl.valvivan.oroinicial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CollectionActivity : AppCompatActivity() {

    private lateinit var db: CollectionDb
    private lateinit var adapter: Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection)
        db = CollectionDb(this)

        adapter = Adapter()
        findViewById<RecyclerView>(R.id.lista).apply {
            layoutManager = LinearLayoutManager(this@CollectionActivity)
            adapter = this@CollectionActivity.adapter
        }
        refrescar()
    }

    override fun onDestroy() {
        super.onDestroy()
        db.close()
    }

    /**
     * Replaces the whole list and redraws everything, so any change to the database must be
     * followed by this call.
     */
    private fun refrescar() {
        adapter.datos = db.all()
        adapter.notifyDataSetChanged()
        // The title receives two numbers: total copies and distinct cards, so 3 rows with 2, 1 and
        // 1 copies show 4 and 3.
        findViewById<TextView>(R.id.titulo).text =
            getString(R.string.mi_coleccion_n, db.total(), adapter.datos.size)
    }

    inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        /**
         * Reassigned wholesale by refrescar, which then notifies the adapter.
         */
        var datos: List<OwnedCard> = emptyList()

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.thumb)
            val nombre: TextView = v.findViewById(R.id.nombre)
            val detalle: TextView = v.findViewById(R.id.detalle)
            val cantidad: TextView = v.findViewById(R.id.cantidad)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false))

        override fun getItemCount() = datos.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val c = datos[pos]
            h.nombre.text = c.nombre
            h.detalle.text = "${c.edicion} · Nº ${c.numero}"
            h.cantidad.text = "×${c.cantidad}"
            // Clears the old image first so a recycled row doesn't briefly show another card's
            // picture.
            h.thumb.setImageBitmap(null)
            // The tag records which ruta this holder currently shows, and it is checked when the
            // image arrives.
            h.thumb.tag = c.ruta
            Thumbs.load(c.ruta) { bmp ->
                if (h.thumb.tag == c.ruta) h.thumb.setImageBitmap(bmp)
            }
            // long press: quitar una unidad
            h.itemView.setOnLongClickListener {
                // Captures c from this bind, so the dialog acts on the card shown when the press
                // happened.
                AlertDialog.Builder(this@CollectionActivity)
                    .setMessage(getString(R.string.quitar_una, c.nombre))
                    .setPositiveButton(R.string.quitar) { _, _ ->
                        db.remove(c.clave); refrescar()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                // Returning true consumes the long press.
                true
            }
        }
    }
}

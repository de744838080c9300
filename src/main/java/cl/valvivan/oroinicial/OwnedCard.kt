/*
 * Immutable value holding one card's text fields and its cantidad count.
 */
package cl.valvivan.oroinicial

data class OwnedCard(
    val clave: String, val nombre: String, val edicion: String,
    val numero: String, val ruta: String, val cantidad: Int
)

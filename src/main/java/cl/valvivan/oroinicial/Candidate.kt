/*
 * Holds one index match: card data, Hamming distance and derived confidence.
 */
package cl.valvivan.oroinicial

data class Candidate(
    val clave: String,
    val nombre: String,
    val edicion: String,
    val numero: String,
    val ruta: String,
    val dist: Int,       // hamming (0 = idéntica)
    val confianza: Float,
)

package cl.valvivan.oroinicial

/**
 * Máquina de estados de confirmación:
 * umbral de votos (suma de confianzas), margen sobre el segundo,
 * reset si ninguna carta supera el match mínimo N frames seguidos.
 * Solo confirma por votación.
 */
class Voting(
    private val umbralVotos: Float = 3f,
    private val margen: Float = 1.5f,
    private val distMax: Int = 86,
    private val distConfirmar: Int = 80,
    private val framesSinCartaReset: Int = 6,
) {
    var confirmado: Candidate? = null
        private set
    private val votos = HashMap<String, Float>()
    private val mejor = HashMap<String, Candidate>()
    private var sinCarta = 0

    /** Procesa los candidatos del frame. Devuelve el confirmado si se acaba de cerrar la votación. */
    fun frame(cands: List<Candidate>): Candidate? {
        // A lower dist is a better match. Candidates above distMax are treated as no card.
        val utiles = cands.filter { it.dist <= distMax }
        if (utiles.isEmpty()) {
            // Only consecutive empty frames count, and any useful frame sets the counter back to
            // 0. This keeps running after confirmation, so empty frames are what reopen voting.
            if (++sinCarta >= framesSinCartaReset) reset()
            return null
        }
        sinCarta = 0
        // Once confirmed, frames add no votes until reset.
        if (confirmado != null) return null
        for (c in utiles) {
            votos[c.nombre] = (votos[c.nombre] ?: 0f) + c.confianza
            val prev = mejor[c.nombre]
            if (prev == null || c.dist < prev.dist) mejor[c.nombre] = c
        }
        val ordenados = votos.entries.sortedByDescending { it.value }
        val (nombreTop, votosTop) = ordenados[0].toPair()
        val votosSeg = if (ordenados.size > 1) ordenados[1].value else 0f
        // For example, 3.2 against 2.0 gives a ratio of 1.6, which confirms. 3.2 against 2.2 gives
        // 1.45, which does not. The leader's best dist must also pass the stricter distConfirmar.
        if (votosTop >= umbralVotos && (votosSeg == 0f || votosTop / votosSeg >= margen)
            && (mejor[nombreTop]?.dist ?: 999) <= distConfirmar
        ) {
            confirmado = mejor[nombreTop]
            return confirmado
        }
        return null
    }

    /**
     * This is the leader's share of the threshold, capped at 1, and 0 with no votes.
     */
    fun progreso(): Float = ((votos.values.maxOrNull() ?: 0f) / umbralVotos).coerceAtMost(1f)

    fun reset() {
        votos.clear(); mejor.clear(); sinCarta = 0; confirmado = null
    }
}

/*
 * Draws the card guide over the camera preview: a rounded frame centred in the view, a dark veil
 * around it, a voting progress bar below it and a status line above it. Its fields are set by
 * MainActivity, which calls invalidate itself, because the setters do not redraw.
 */
package cl.valvivan.oroinicial

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Marco guía proporcional a la carta, centrado en la pantalla, con un velo
 *  oscuro fuera de él. */
class OverlayView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    var progreso = 0f     // 0..1, progreso de votación
    var confirmada = false
    var estado = ""

    companion object {
        /**
         * MainActivity crops its analysis frames with these same two constants, so changing them
         * moves both the drawn frame and the analysed area.
         */
        const val RATIO = 0.6978347f   // ancho/alto de la carta real
        const val ALTO_FRAC = 0.72f    // qué fracción de la pantalla ocupa el alto
    }

    /**
     * Example: a 1080×1920 view gives a frame 1382.4 tall and 964.7 wide, running from (57.7,
     * 268.8) to (1022.3, 1651.2).
     */
    fun guia(w: Float, h: Float): RectF {
        val alto = h * ALTO_FRAC
        val ancho = alto * RATIO
        val cx = w / 2f; val cy = h / 2f
        return RectF(cx - ancho / 2, cy - alto / 2, cx + ancho / 2, cy + alto / 2)
    }

    private val pGuia = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6f
    }
    private val pVelo = Paint().apply { color = Color.argb(110, 0, 0, 0) }
    private val pTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 46f; textAlign = Paint.Align.CENTER
        setShadowLayer(6f, 0f, 0f, Color.BLACK)
    }
    private val pBarra = Paint().apply { color = Color.rgb(255, 200, 40) }

    override fun onDraw(canvas: Canvas) {
        val r = guia(width.toFloat(), height.toFloat())
        // velo fuera del marco
        canvas.drawRect(0f, 0f, width.toFloat(), r.top, pVelo)
        canvas.drawRect(0f, r.bottom, width.toFloat(), height.toFloat(), pVelo)
        canvas.drawRect(0f, r.top, r.left, r.bottom, pVelo)
        canvas.drawRect(r.right, r.top, width.toFloat(), r.bottom, pVelo)

        pGuia.color = if (confirmada) Color.rgb(80, 220, 100) else Color.WHITE
        canvas.drawRoundRect(r, 24f, 24f, pGuia)

        // The bar fills from the frame's left edge across the fraction progreso of its width and
        // is hidden once the card is confirmed.
        if (progreso > 0f && !confirmada) {
            canvas.drawRect(r.left, r.bottom + 18f, r.left + r.width() * progreso, r.bottom + 30f, pBarra)
        }
        if (estado.isNotEmpty())
            canvas.drawText(estado, width / 2f, r.top - 28f, pTexto)
    }
}

/*
 * Paints a radio body as a Drawable. Bounds are divided by density and the canvas is scaled, so
 * every coordinate in draw is in dp. onBoundsChange must run before draw, or the shell has no
 * gradient. A single Paint is shared by all steps, so each step restores the shader, alpha and
 * style it changed.
 */
package de.calnenia.ptt

import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** The radio's housing drawn on the canvas: body, shaded shell, textured panel, side ribs and corner screws. */
class RadioHousing(private val density: Float) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The grain bitmap tiles in both directions, so any panel size is covered.
     */
    private val texture = BitmapShader(RadioSurface.grain, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)

    // Horizontal shading of the shell, rebuilt whenever the bounds change.
    private var finish: Shader? = null

    // The alpha setAlpha asks for. Each step sets an opaque colour on the paint, so draw fades the
    // whole housing through one layer instead.
    private var fade = 255

    override fun onBoundsChange(bounds: Rect) {
        // The gradient spans the width in dp because it is used after canvas.scale. Its lighter
        // stops at 4.5% and 96% give the shell bright bands near both edges.
        finish = LinearGradient(
            0f, 0f, bounds.width() / density, 0f,
            intArrayOf(0xFF101315.toInt(), 0xFF292D30.toInt(), 0xFF16191B.toInt(),
                0xFF121517.toInt(), 0xFF272B2E.toInt(), 0xFF101315.toInt()),
            floatArrayOf(0f, 0.045f, 0.14f, 0.86f, 0.96f, 1f), Shader.TileMode.CLAMP,
        )
    }

    override fun draw(canvas: Canvas) {
        val w = bounds.width() / density
        val h = bounds.height() / density
        // Nothing is drawn when either side is under 60 dp, since the panel insets of up to 37 dp
        // from each edge need that room.
        if (w < 60f || h < 60f) return
        if (fade < 255) canvas.saveLayerAlpha(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), fade)
        else canvas.save()
        // Translating before scaling keeps the bounds offset in pixels while the shapes that
        // follow are in dp.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(density, density)

        paint.color = 0XFF080A0B.toInt()
        canvas.drawRect(0f, 0f, w, h, paint)

        paint.shader = finish
        canvas.drawRoundRect(3f, 2f, w - 3f, h - 2f, 27f, 27f, paint)
        paint.shader = null

        val panel = Path().apply {
            // The panel is inset 17 dp from each edge, with quadratic curves rounding its corners.
            moveTo(34f, 17f); lineTo(w - 34f, 17f); quadTo(w - 18f, 19f, w - 17f, 39f)
            lineTo(w - 17f, h - 35f); quadTo(w - 19f, h - 18f, w - 37f, h - 17f)
            lineTo(37f, h - 17f); quadTo(18f, h - 18f, 17f, h - 35f)
            lineTo(17f, 39f); quadTo(18f, 19f, 34f, 17f); close()
        }
        // The front panel, filled, textured with the grain and outlined.
        paint.color = 0xFF131618.toInt()
        canvas.drawPath(panel, paint)
        canvas.save()
        // Saving, clipping and restoring confines the grain to the panel, so the shell stays
        // untextured.
        canvas.clipPath(panel)
        paint.shader = texture
        // Alpha 20 of 255 makes the grain faint. Alpha goes back to 255 afterwards so later fills
        // are opaque.
        paint.alpha = 20
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null
        paint.alpha = 255
        canvas.restore()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = 0XFF0C0E10.toInt()
        canvas.drawPath(panel, paint)
        paint.style = Paint.Style.FILL

        // Ribs along both flanks.
        for (i in 0 until 9) {
            // Nine ribs run from 28% to 73% of the height. For h = 400 that is 112 to 292 dp in
            // steps of 22.5.
            val y = h * 0.28f + h * 0.45f * i / 8
            paint.color = 0XFF343A3E.toInt()
            canvas.drawRoundRect(3f, y, 14f, y + 13f, 2f, 2f, paint)
            canvas.drawRoundRect(w - 14f, y, w - 3f, y + 13f, 2f, 2f, paint)
            paint.color = 0XFF141719.toInt()
            // The darker block, shifted 3 dp down, covers the lighter one except for a 3 dp
            // highlight along its top.
            canvas.drawRoundRect(3f, y + 3f, 14f, y + 14f, 2f, 2f, paint)
            canvas.drawRoundRect(w - 14f, y + 3f, w - 3f, y + 14f, 2f, 2f, paint)
        }

        // Screws at the four panel corners.
        for (cx in floatArrayOf(25f, w - 25f)) for (cy in floatArrayOf(25f, h - 25f)) {
            paint.color = 0XFF11170F.toInt()
            canvas.drawCircle(cx, cy, 7f, paint)
            paint.color = 0XFF8B9079.toInt()
            canvas.drawCircle(cx, cy, 5f, paint)
            paint.color = 0XFF24291F.toInt()
            // drawLine uses the stroke width whatever the style, so the 6 by 4 dp slot is drawn 2
            // dp thick.
            paint.strokeWidth = 2f
            canvas.drawLine(cx - 3f, cy - 2f, cx + 3f, cy + 2f, paint)
        }

        canvas.restore()
    }

    override fun setAlpha(alpha: Int) { fade = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * The first rectangle fills the whole bounds with an opaque colour, so only a fade below 255
     * lets what is behind show through.
     */
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = if (fade < 255) PixelFormat.TRANSLUCENT else PixelFormat.OPAQUE
}

/*
 * Drawable that scales a cropped region of a logo bitmap to fit its bounds, centred, and draws a
 * right-aligned credit line in the lower right corner of the mark at the same scale. Alpha and
 * colour filter are applied to both paints, so the mark and the credit behave as one image.
 */
package de.calnenia.ptt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/** Draws the application mark and credit line as one unit. */
class HeaderLogo(context: Context) : Drawable() {
    private val bitmap: Bitmap
    /**
     * Crop in raw bitmap pixels; the intrinsic size reported below equals the size of this crop.
     */
    private val source = Rect(54, 112, 2_132, 627)
    private val target = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val creditPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xD7, 0xE0, 0xE1)
        textAlign = Paint.Align.RIGHT
        typeface = Typeface.create("sans-serif", Typeface.BOLD_ITALIC)
    }

    init {
        // Decode without density scaling so the source rectangle matches the bitmap's pixels.
        bitmap = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.digitalfunke_logo,
            BitmapFactory.Options().apply { inScaled = false }
        )
    }

    override fun getIntrinsicWidth(): Int = source.width()
    override fun getIntrinsicHeight(): Int = source.height()

    override fun draw(canvas: Canvas) {
        // Fits the crop inside the bounds. For example, a 2078x515 crop in 1039x400 bounds gets
        // scale 0.5, a size of 1039x257.5 and a top offset of 71.25.
        val scale = minOf(bounds.width() / source.width().toFloat(), bounds.height() / source.height().toFloat())
        val width = source.width() * scale
        val height = source.height() * scale
        val left = bounds.left + (bounds.width() - width) / 2f
        val top = bounds.top + (bounds.height() - height) / 2f
        target.set(left, top, left + width, top + height)
        canvas.drawBitmap(bitmap, source, target, paint)
        // Scale the credit line with the mark.
        creditPaint.textSize = 82f * scale
        // The shadow radius never drops below 1, even at small scales.
        creditPaint.setShadowLayer(maxOf(1f, 10f * scale), 0f, 6f * scale, Color.BLACK)
        // The baseline is raised by the font's descent plus a margin, so descenders stay inside
        // the drawn mark and the text ends at its right edge.
        canvas.drawText("by N0CALL", target.right, target.bottom - creditPaint.fontMetrics.descent - 4f * scale, creditPaint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        creditPaint.alpha = alpha
        invalidateSelf()
    }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        creditPaint.colorFilter = colorFilter
        invalidateSelf()
    }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

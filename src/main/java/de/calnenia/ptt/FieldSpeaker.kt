/*
 * Paints decorative dots on a grid clipped to an ellipse, each dot drawn twice with the lower copy
 * first, so that copy shows as a rim below the top one.
 */
package de.calnenia.ptt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class FieldSpeaker(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val pitch = height / 7f
        val cx = width / 2f
        val cy = height / 2f
        for (r in -3..3) {
            for (c in -4..4) {
                val x = cx + c * pitch
                val y = cy + r * pitch
                // Keeps only points inside an ellipse 4 columns wide and 3 rows tall: c=4, r=0
                // sums to 1 and stays, while c=4, r=3 sums to 2 and is skipped.
                if ((c * c) / 16f + (r * r) / 9f > 1f) continue
                paint.color = 0xFF647252.toInt()
                canvas.drawCircle(x, y + 1f, pitch * 0.23f, paint)
                paint.color = 0xFF101B0C.toInt()
                canvas.drawCircle(x, y, pitch * 0.23f, paint)
            }
        }
    }
}

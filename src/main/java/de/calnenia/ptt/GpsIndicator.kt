/*
 * Custom view that draws a GPS crosshair whose colour and extra marks follow the status property,
 * and keeps its accessibility description in step with that status. Setting status refreshes the
 * description and requests a redraw. onDraw reads status each time and reuses one Paint, setting
 * its style before each shape.
 */
package de.calnenia.ptt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class GpsIndicator(context: Context) : View(context) {
    var status = GpsState.OFF
        set(value) {
            // Assigning the state it already has skips both the description update and the redraw.
            if (field == value) return
            field = value
            describe()
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = true
        isFocusable = true
        describe()
    }

    private fun describe() {
        contentDescription = when (status) {
            GpsState.FIX -> Language.gpsCurrentFixStatus()
            GpsState.SEARCH -> Language.gpsSearchingStatus()
            GpsState.OFF -> Language.gpsDisabledStatus()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val centerX = width / 2f
        // All sizes are in dp times density, and the ring sits 5 dp above centre to leave room for
        // the label below it.
        val centerY = height / 2f - 5f * density
        val radius = 6f * density
        paint.color = when (status) {
            GpsState.FIX -> Color.rgb(0x64, 0xED, 0x83)
            GpsState.SEARCH -> Color.rgb(0xFF, 0xBE, 0x40)
            GpsState.OFF -> Color.rgb(0x9B, 0xA8, 0xB1)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f * density
        canvas.drawCircle(centerX, centerY, radius, paint)
        // Each tick runs from 3 dp outside the ring to 2 dp inside it, so all four ticks cross the
        // circle's edge.
        canvas.drawLine(centerX - radius - 3f * density, centerY, centerX - radius + 2f * density, centerY, paint)
        canvas.drawLine(centerX + radius - 2f * density, centerY, centerX + radius + 3f * density, centerY, paint)
        canvas.drawLine(centerX, centerY - radius - 3f * density, centerX, centerY - radius + 2f * density, paint)
        canvas.drawLine(centerX, centerY + radius - 2f * density, centerX, centerY + radius + 3f * density, paint)
        if (status == GpsState.FIX) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(centerX, centerY, 2f * density, paint)
        }
        if (status == GpsState.OFF) {
            canvas.drawLine(centerX - 7f * density, centerY + 7f * density, centerX + 7f * density, centerY - 7f * density, paint)
        }
        // The style must go back to FILL here, because the OFF branch leaves it as STROKE and the
        // text would otherwise be drawn outlined.
        paint.style = Paint.Style.FILL
        paint.textSize = 9f * density
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        canvas.drawText("GPS", centerX, centerY + 17f * density, paint)
    }
}

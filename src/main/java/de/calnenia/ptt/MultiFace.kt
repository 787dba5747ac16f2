/*
 * Shows an M17 radio front panel: a child view draws the panel bitmap and an LCD filled from JSON
 * state, and invisible buttons laid over it send command strings to the action callback. All
 * positions live in one fixed panel coordinate space. onMeasure takes the scale and offset from
 * HfgViewport.layout and sizes each button, onLayout then places them, and Face works out the same
 * viewport again when it draws. Calling update pushes a new snapshot and config, redraws the face
 * and refreshes the buttons' spoken descriptions, while lightsOut darkens the LCD area over
 * everything.
 */
package de.calnenia.ptt

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import org.json.JSONObject

class MultiFace(
    context: Context,
    private val action: (String) -> Unit,
    pttTouch: View.OnTouchListener,
) : FrameLayout(context) {
    private val face = Face(context)
    /**
     * Each button paired with its frame in panel units, before scaling; filled once in init and
     * walked by both onMeasure and onLayout.
     */
    private val controls = mutableListOf<Pair<View, RectF>>()
    private val dim = Paint()
    /**
     * Panel-to-pixel scale and offset are written only in onMeasure, so onLayout and dispatchDraw
     * use whatever the last measure pass produced.
     */
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private lateinit var m17: Button
    private lateinit var aprs: Button
    private lateinit var ptt: Button

    var lightsOut = false
        set(value) {
            if (field != value) { field = value; invalidate() }
        }

    init {
        setBackgroundColor(Color.BLACK)
        addView(face)
        // Invisible button over the face image; y is shifted by 280 to skip the top panel
        fun key(label: String, x: Float, y: Float, width: Float, height: Float, command: String) =
            Button(context).apply {
                text = ""
                background = null
                stateListAnimator = null
                setPadding(0, 0, 0, 0)
                minimumWidth = 0
                minWidth = 0
                minimumHeight = 0
                minHeight = 0
                contentDescription = label
                setOnClickListener { action(command) }
                addView(this)
                // The stored frame is what onMeasure and onLayout scale; the first SERVER key, for
                // example, spans x 207 to 393 and y 914 to 979 in panel units.
                controls.add(this to RectF(x, y + 280f, x + width, y + height + 280f))
            }
        key(Language.serverReflectorListLabel(), 207f, 634f, 186f, 65f, "SERVER")
        key("Audio", 422f, 634f, 186f, 65f, "AUDIO")
        key(Language.menuLabel(), 638f, 634f, 184f, 65f, "MENU")
        m17 = key(Language.connectDisconnectM17Label(), 207f, 730f, 189f, 65f, "CONNECT")
        aprs = key(Language.setUpAprsLabel(), 637f, 730f, 185f, 65f, "APRS")
        // Several keys share a command: this one also sends CONNECT like the m17 key, and a later
        // key also sends SERVER.
        key(Language.greenHandsetLabel(), 205f, 837f, 161f, 109f, "CONNECT")
        key(Language.redHandsetLabel(), 668f, 837f, 156f, 109f, "QUIT")
        key(Language.volumeUpLabel(), 441f, 745f, 145f, 63f, "VOL+")
        key(Language.previousModuleLabel(), 386f, 813f, 67f, 95f, "PREV")
        key(Language.selectModuleReflectorLabel(), 461f, 816f, 103f, 94f, "SERVER")
        key(Language.nextModuleLabel(), 575f, 813f, 64f, 95f, "NEXT")
        key(Language.volumeDownLabel(), 439f, 921f, 149f, 58f, "VOL-")
        val keyLabels = arrayOf(
            "1 Server", Language.callsignKeyLabel(), "3 Audio",
            "4 Dashboard", "5 GPS", "6 APRS",
            Language.connectKeyLabel(), Language.muteKeyLabel(), "9 73",
            Language.pttSettingsKeyLabel(), Language.menuKeyLabel(), Language.infoKeyLabel()
        )
        val keyX = floatArrayOf(208f, 423f, 638f)
        val keyY = floatArrayOf(1007f, 1086f, 1164f, 1243f)
        // Twelve keys in a 3-wide grid: index 7 takes keyX[1] = 423 and keyY[2] = 1164 (1444 after
        // the shift) and sends "KEY7".
        keyLabels.forEachIndexed { index, label -> key(label, keyX[index % 3], keyY[index / 3], 184f, 61f, "KEY$index") }
        // PTT keeps the click handler from key and also gets the caller's touch listener.
        ptt = key(Language.holdPttToTransmitLabel(), 258f, 1340f, 510f, 95f, "PTT").apply { setOnTouchListener(pttTouch) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Always takes the full available size; the panel is fitted inside it through the
        // viewport.
        setMeasuredDimension(availableWidth, availableHeight)
        val viewport = HfgViewport.layout(availableWidth.toFloat(), availableHeight.toFloat())
        scale = viewport.scale
        offsetX = viewport.x
        offsetY = viewport.y
        face.measure(
            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY)
        )
        // Each button is measured to its scaled frame, truncated to whole pixels; at scale 0.5 the
        // PTT key becomes 255 by 47.
        controls.forEach { (view, frame) ->
            view.measure(
                MeasureSpec.makeMeasureSpec((frame.width() * scale).toInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((frame.height() * scale).toInt(), MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Face covers the whole view and fits the panel itself with the same viewport, which keeps
        // the image under the buttons.
        face.layout(0, 0, width, height)
        controls.forEach { (view, frame) ->
            view.layout(
                (offsetX + frame.left * scale).toInt(),
                (offsetY + frame.top * scale).toInt(),
                (offsetX + frame.right * scale).toInt(),
                (offsetY + frame.bottom * scale).toInt()
            )
        }
    }

    fun update(snapshot: JSONObject, config: JSONObject) {
        face.state = snapshot
        face.config = config
        face.invalidate()
        // Entry 3 of "modes" is M17, matching index 3 in MultiNative.names; a missing array or
        // entry gives null, and the text then reads off.
        val m17Mode = snapshot.optJSONArray("modes")?.optJSONObject(3)
        val offWord = Language.offLabel()
        m17.contentDescription = "M17 " +
            (if (m17Mode?.optBoolean("active") == true) Language.activeLabel() else offWord) +
            Language.connectDisconnectSuffix()
        aprs.contentDescription = "APRS " +
            (if (config.optBoolean("aprs")) Language.onLabel() else offWord) +
            Language.configureSuffix()
        // While M17 transmits, PTT announces Language.transmittingReleasePttMessage() and otherwise falls back to its
        // normal label.
        ptt.contentDescription = if (m17Mode?.optBoolean("tx") == true)
            Language.transmittingReleasePttMessage() else Language.holdPttToTransmitLabel()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first so the dim overlay lies on top of the face.
        super.dispatchDraw(canvas)
        if (!lightsOut) return
        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)
        dim.color = Color.argb(230, 0, 0, 0)
        // Rectangle in panel units that encloses the LCD clip area (232..793, 279..859) with a
        // small margin; alpha 230 of 255 leaves the display only faintly visible.
        canvas.drawRoundRect(225f, 272f, 800f, 866f, 12f, 12f, dim)
        canvas.restore()
    }

    private class Face(context: Context) : View(context) {
        /**
         * The panel bitmap is decoded once per Face and passed through EnglishFace.localize before
         * use.
         */
        private val front = EnglishFace.localize(
            context.assets.open("m17_front.png").use(BitmapFactory::decodeStream)
        )
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private val vu = VuMeter()
        /**
         * Replaced by update; the empty defaults let a first draw show only fallback texts.
         */
        var state = JSONObject(); var config = JSONObject()

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val viewport = HfgViewport.layout(width.toFloat(), height.toFloat())
            val faceScale = viewport.scale
            canvas.save()
            canvas.translate(viewport.x, viewport.y)
            canvas.scale(faceScale, faceScale)
            // Three slices: the top 272 rows and the bottom 950 rows are copied 1:1, while the
            // middle rows 272..586 (314 tall) are stretched to 272..866 (594 tall), so the panel
            // space is 1024 by 1816.
            canvas.drawBitmap(front, Rect(0, 0, 1024, 272), RectF(0f, 0f, 1024f, 272f), paint)
            canvas.drawBitmap(front, Rect(0, 272, 1024, 586), RectF(0f, 272f, 1024f, 866f), paint)
            canvas.drawBitmap(front, Rect(0, 586, 1024, 1536), RectF(0f, 866f, 1024f, 1816f), paint)
            val m17 = state.optJSONArray("modes")?.optJSONObject(3) ?: JSONObject()
            val reflector = config.optString("m17Name", "M17-M17")
            // The module number is clamped to 0..25 and turned into a letter: the default 2 gives
            // 'C' and 30 gives 'Z'.
            val module = ('A' + config.optInt("m17Module", 2).coerceIn(0, 25)).toString()
            val transmitting = m17.optBoolean("tx")
            val receiving = m17.optBoolean("rx")
            val lcdLeft = 232f; val lcdRight = 793f
            // The save count is kept so restoreToCount below undoes only the LCD clip and keeps
            // the outer translate and scale.
            val saveCount = canvas.save()
            canvas.clipRect(lcdLeft, 279f, lcdRight, 859f)
            paint.color = Color.rgb(5, 61, 113)
            canvas.drawRect(lcdLeft, 279f, lcdRight, 323f, paint)
            drawText(canvas, "$reflector $module", 244f, 311f, 29f, 420f, Color.WHITE)
            drawText(canvas, "M17", lcdRight - 82f, 311f, 27f, 70f, Color.WHITE)
            drawText(canvas, m17.optString("status", Language.disconnectedBadge()), lcdLeft + 12f, 390f, 34f, 536f,
                if (transmitting) Color.rgb(174, 30, 20) else Color.rgb(11, 104, 43))
            drawText(canvas, m17.optString("caller", "—"), lcdLeft + 12f, 477f, 55f, 536f)
            drawText(canvas, "QTH: ${config.optString("qth").ifBlank { "—" }}", lcdLeft + 12f, 535f, 27f, 375f)
            drawText(canvas, m17.optString("time"), lcdRight - 140f, 535f, 22f, 126f)
            val message = m17.optString("error").ifBlank { m17.optString("detail") }
            // Error text wins over detail; it is split into two lines of 51 characters each and
            // anything beyond 102 characters is not shown.
            drawText(canvas, message.take(51), lcdLeft + 12f, 588f, 24f, 536f, bold = false)
            drawText(canvas, message.drop(51).take(51), lcdLeft + 12f, 621f, 23f, 536f, bold = false)
            // VuMeter receives the level, the current time and whether audio is flowing, and
            // returns the number of bars to light.
            val vuFrame = vu.update(m17.optDouble("level"), SystemClock.elapsedRealtime(), transmitting || receiving, if (transmitting) 1 else 0)
            drawText(canvas, if (transmitting) "TX" else "VU", lcdLeft + 12f, 703f, 26f, 50f)
            for (index in 0 until 15) {
                // Bars below vuFrame.bars are lit, green for the first 11 and amber for the last
                // four; each is 17 units wide on a 22-unit pitch.
                paint.color = if (index >= vuFrame.bars) Color.rgb(207, 212, 194) else if (index < 11) Color.rgb(23, 165, 55) else Color.rgb(234, 172, 18)
                canvas.drawRect(294f + index * 22f, 679f, 311f + index * 22f, 707f, paint)
            }
            val muted = config.optBoolean("mute")
            drawText(canvas, if (muted) "MUTE" else "VOL ${config.optInt("volume", 65)}%", 647f, 703f, 24f, 132f)
            drawText(canvas, "QRV: $reflector $module", lcdLeft + 12f, 788f, 27f, 375f)
            drawText(canvas, if (config.optBoolean("aprs")) Language.aprsOnBadge() else Language.aprsOffBadge(), 654f, 835f, 21f, 126f)
            canvas.restoreToCount(saveCount)
            drawLed(canvas, 364f, m17.optBoolean("active"))
            drawLed(canvas, 797f, config.optBoolean("aprs"))
            drawText(canvas, BuildConfig.VERSION_NAME, 744f, 1751f, 15f, 55f, Color.LTGRAY, false)
            canvas.restore()
        }

        // Shrinks the text size so the text fits into maxWidth
        private fun drawText(canvas: Canvas, text: String, x: Float, baseline: Float, size: Float, maxWidth: Float, color: Int = Color.rgb(12, 30, 40), bold: Boolean = true) {
            paint.color = color
            paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            paint.textSize = size
            // Example: text measuring 600 at size 34 with maxWidth 536 is redrawn at 34 * 536 /
            // 600 ≈ 30.4.
            val width = paint.measureText(text)
            if (width > maxWidth) paint.textSize = size * maxWidth / width
            canvas.drawText(text, x, baseline, paint)
        }

        private fun drawLed(canvas: Canvas, x: Float, on: Boolean) {
            // An LED that is off draws nothing and leaves the bitmap showing; an LED that is on
            // gets a translucent halo and a solid core at the same centre.
            if (!on) return
            paint.color = Color.argb(65, 35, 255, 90); canvas.drawCircle(x, 1039f, 17f, paint)
            paint.color = Color.rgb(40, 245, 89); canvas.drawCircle(x, 1039f, 7f, paint)
        }
    }
}

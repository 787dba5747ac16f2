/*
 * Shows a radio face as a bitmap with live text, a 15-segment level bar and indicator lamps, and
 * places a transparent button per keypad key plus the supplied PTT button over it. Every child
 * sits at a fractional box from SpecialKeypad, multiplied by the content size (view size minus
 * padding), in both onMeasure and onLayout. Drawing works in a fixed 910×1730 design space scaled
 * to the content area. update() pushes a SpecialFaceState to the inner Face view, restyles the PTT
 * button and rebuilds the spoken description. When lightsOut is set, dispatchDraw paints dark
 * panels over all children.
 */
package de.calnenia.ptt

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

/**
 * Radio face drawn from a bundled graphic, with blank key buttons and the PTT button
 * placed over it at the boxes given by [SpecialKeypad].
 */
class SpecialRadioLayout(
    context: Context,
    private val ptt: Button,
    action: (String) -> Unit,
) : FrameLayout(context) {
    /**
     * The setter redraws only on a real change; the dimming is painted in dispatchDraw after the
     * children, so it also covers the key buttons and the PTT button.
     */
    var lightsOut = false
        set(value) { if (field != value) { field = value; invalidate() } }

    private val face = Face(context)
    private val dimPaint = Paint()
    /**
     * Keys, SpecialKeypad.labels and SpecialKeypad.keyBox share one index, so labels and boxes
     * must cover every key.
     */
    private val keys = SpecialKeypad.keys.mapIndexed { index, key ->
        Button(context).apply {
            // Zeroed minimum sizes let the EXACTLY specs from onMeasure shrink each button to its
            // box, even when the box is small.
            text = ""; minimumWidth = 0; minWidth = 0; minimumHeight = 0; minHeight = 0
            setPadding(0, 0, 0, 0)
            contentDescription = "$key · ${SpecialKeypad.labels[index]}"
            stateListAnimator = null; elevation = 0f; translationZ = 0f
            val ink = ColorStateList.valueOf(0x55DCE4C7)
            // Null content with a white mask draws nothing at rest; pressing shows only the
            // translucent ripple, clipped to the button bounds.
            background = RippleDrawable(ink, null, ColorDrawable(Color.WHITE))
            setOnClickListener { action(key) }
        }
    }

    init {
        setBackgroundColor(Color.rgb(9, 12, 9))
        addView(face)
        keys.forEach(::addView)
        (ptt.parent as? ViewGroup)?.removeView(ptt)
        addView(ptt)
        // Also called from update(), so the text colour follows the button's enabled state when
        // new state arrives.
        stylePtt()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!lightsOut) return
        // Darken parts of the face while the lights are out.
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        // Uses the same 910×1730 space as Face; with a 455×865 content area the scale is 0.5, so x
        // 140..772 becomes 70..386 px after the padding offset.
        canvas.scale(
            (width - paddingLeft - paddingRight) / 910f,
            (height - paddingTop - paddingBottom) / 1730f,
        )
        // The first panel is fully opaque; the other two use alpha 235 and leave a faint trace of
        // the face.
        dimPaint.color = Color.BLACK
        canvas.drawRoundRect(140f, 314f, 772f, 750f, 16f, 16f, dimPaint)
        dimPaint.color = Color.argb(235, 0, 0, 0)
        canvas.drawRoundRect(110f, 805f, 810f, 1425f, 22f, 22f, dimPaint)
        canvas.drawRoundRect(112f, 1468f, 808f, 1619f, 40f, 40f, dimPaint)
        canvas.restore()
    }

    fun update(state: SpecialFaceState) {
        face.model = state
        stylePtt()
        // Screen readers read this string, since Face is marked important for accessibility and
        // its text exists only as drawn pixels.
        face.contentDescription = "${state.server}. ${state.status}. RX ${state.caller}. " +
                "${state.gps}. ${state.detail}${Language.volumePrefix()}${state.volume} Prozent" +
                if (state.muted) ", stumm" else ""
    }

    private fun stylePtt() {
        ptt.textSize = 19f
        ptt.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        ptt.letterSpacing = 0.07f
        // The colour is chosen only when this runs, so toggling isEnabled alone leaves the old
        // colour until the next update().
        ptt.setTextColor(
            if (ptt.isEnabled) Color.rgb(231, 235, 208) else Color.rgb(162, 171, 144))
        ptt.stateListAnimator = null
        ptt.elevation = 0f
        ptt.translationZ = 0f
        ptt.setBackgroundColor(Color.TRANSPARENT)
        ptt.setPadding(0, 0, 0, 0)
    }

    /**
     * The spec sizes are taken as they are, whatever their mode, so the parent must give a real
     * size. Each child gets an EXACTLY spec. With 1000 px of content and a box from 0.1 to 0.3, a
     * key is 200 px wide. coerceAtLeast(1) keeps specs positive when padding exceeds the view.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        face.measure(
            MeasureSpec.makeMeasureSpec((w - paddingLeft - paddingRight).coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((h - paddingTop - paddingBottom).coerceAtLeast(1), MeasureSpec.EXACTLY),
        )
        keys.forEachIndexed { index, view ->
            val box = SpecialKeypad.keyBox(index)
            view.measure(
                MeasureSpec.makeMeasureSpec(
                    ((box.right - box.left) * (w - paddingLeft - paddingRight)).toInt().coerceAtLeast(1),
                    MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                    ((box.bottom - box.top) * (h - paddingTop - paddingBottom)).toInt().coerceAtLeast(1),
                    MeasureSpec.EXACTLY),
            )
        }
        ptt.measure(
            MeasureSpec.makeMeasureSpec(
                ((SpecialKeypad.ptt.right - SpecialKeypad.ptt.left) * (w - paddingLeft - paddingRight))
                    .toInt().coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                ((SpecialKeypad.ptt.bottom - SpecialKeypad.ptt.top) * (h - paddingTop - paddingBottom))
                    .toInt().coerceAtLeast(1), MeasureSpec.EXACTLY),
        )
    }

    /**
     * Uses the same fractions as onMeasure, each edge truncated separately, all offset by the
     * padding.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = width - paddingLeft - paddingRight
        val height = height - paddingTop - paddingBottom
        face.layout(paddingLeft, paddingTop, paddingLeft + width, paddingTop + height)
        keys.forEachIndexed { index, view ->
            val box = SpecialKeypad.keyBox(index)
            view.layout(
                paddingLeft + (box.left * width).toInt(), paddingTop + (box.top * height).toInt(),
                paddingLeft + (box.right * width).toInt(), paddingTop + (box.bottom * height).toInt(),
            )
        }
        ptt.layout(
            paddingLeft + (SpecialKeypad.ptt.left * width).toInt(),
            paddingTop + (SpecialKeypad.ptt.top * height).toInt(),
            paddingLeft + (SpecialKeypad.ptt.right * width).toInt(),
            paddingTop + (SpecialKeypad.ptt.bottom * height).toInt(),
        )
    }

    /**
     * Decodes the asset once when constructed and stretches it over the whole view, ignoring the
     * aspect ratio. All later drawing uses the shared paint in 910×1730 units.
     */
    private class Face(context: Context) : View(context) {
        private val bitmap = context.assets.open("special_radio.png").use(BitmapFactory::decodeStream)
        private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 255 }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var battery = -1
        private var batteryAt = -10_000L

        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        }

        /**
         * Every assignment redraws, even when the new state equals the old one.
         */
        var model: SpecialFaceState = SpecialFaceState()
            set(value) { field = value; invalidate() }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawBitmap(bitmap, null, Rect(0, 0, width, height), bitmapPaint)
            canvas.save()
            // Coordinates after this line are design units; restore() at the end undoes the scale.
            canvas.scale(width / 910f, height / 1730f)

            // A new gradient is built on every draw for the top panel; the shader is cleared right
            // after, because drawLabel and the later fills need plain colours.
            paint.shader = LinearGradient(0f, 78f, 0f, 134f,
                intArrayOf(Color.rgb(20, 22, 24), Color.rgb(37, 40, 43), Color.rgb(20, 22, 24)),
                null, Shader.TileMode.CLAMP)
            canvas.drawRoundRect(270f, 78f, 650f, 134f, 8f, 8f, paint)
            paint.shader = null
            paint.color = Color.rgb(235, 236, 237)
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC)
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 43f
            paint.color = Color.rgb(17, 19, 21)
            canvas.drawRoundRect(210f, 1643f, 718f, 1688f, 6f, 6f, paint)
            paint.color = Color.WHITE
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            paint.textSize = 26f
            canvas.drawText("N0CALL MultiMApp · by N0CALL", 464f, 1675f, paint)
            paint.textAlign = Paint.Align.LEFT
            // drawLabel shrinks any text wider than its maximum width, so long server names stay
            // inside the display window.
            drawLabel(canvas, model.server, 171f, 368f, 49f, 385f, Color.WHITE)
            drawLabel(canvas, "D-STAR", 586f, 367f, 33f, 164f, Color.WHITE)
            if (model.features.isNotEmpty()) {
                paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                paint.textSize = 21f
                paint.color = Color.rgb(28, 57, 85)
                paint.textAlign = Paint.Align.RIGHT
                // Right-aligned so the text ends at x 746; alignment is reset to LEFT because
                // drawLabel relies on it.
                canvas.drawText(model.features, 746f, 418f, paint)
                paint.textAlign = Paint.Align.LEFT
            }
            drawLabel(canvas, model.status, 171f, 460f, 38f, 565f)
            drawLabel(canvas, model.caller, 171f, 543f, 64f, 565f)
            // Newlines are flattened; the text is then split into two lines of 29 characters, and
            // anything past 58 characters is dropped.
            val detail = model.detail.replace("\n", " ")
            drawLabel(canvas, detail.take(29), 171f, 593f, 34f, 565f)
            if (detail.length > 29) drawLabel(canvas, detail.drop(29).take(29), 171f, 627f, 27f, 565f)
            drawLabel(canvas, model.gps, 371f, 658f, 28f, 260f)
            drawLabel(canvas, model.direction?.name ?: "VU", 162f, 709f, 36f, 65f)

            // No LEDs without a direction; otherwise RadioSignal.leds decides the count, with -120
            // standing in for a missing level.
            val lit = when (model.direction) {
                null -> 0
                else -> RadioSignal.leds(model.level ?: -120f)
            }
            // Segments are 22 units apart: the first 10 are green, the next 3 yellow and the last
            // 2 red. For lit = 12 that gives 10 green, 2 yellow and 3 grey.
            repeat(15) { index ->
                paint.color = if (index < lit) when {
                    index < 10 -> Color.rgb(30, 194, 64)
                    index < 13 -> Color.rgb(235, 194, 20)
                    else -> Color.rgb(220, 45, 32)
                } else Color.rgb(211, 214, 203)
                canvas.drawRect(237f + index * 22f, 680f, 254f + index * 22f, 721f, paint)
            }
            drawLabel(canvas, if (model.muted) "MUTE" else "VOL ${model.volume}%", 603f, 710f, 33f, 150f)

            // TX wins: a status starting with "TX" lights the red lamp even when the direction is
            // RX.
            if (model.status.startsWith("TX") || model.direction == RadioDirection.TX) {
                paint.color = Color.RED
                canvas.drawRoundRect(680f, 212f, 710f, 229f, 3f, 3f, paint)
            } else if (model.direction == RadioDirection.RX) {
                paint.color = Color.GREEN
                canvas.drawRoundRect(680f, 163f, 710f, 180f, 3f, 3f, paint)
            }
            drawLabel(canvas, "V ${BuildConfig.VERSION_NAME.substringBefore("-")}", 150f, 1699f, 17f, 220f, Color.WHITE)
            canvas.restore()
        }

        private fun drawLabel(
            canvas: Canvas, text: String, left: Float, y: Float, size: Float,
            maxWidth: Float, color: Int = Color.rgb(8, 24, 54),
        ) {
            // Resets colour, typeface and size on the shared paint each call, because other
            // drawing changes them. If the text is too wide, the size is scaled by the overshoot
            // ratio: size 49, width 490 and maximum 385 gives 38.5.
            paint.color = color
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            paint.textSize = size
            val width = paint.measureText(text)
            if (width > maxWidth) paint.textSize = size * maxWidth / width
            canvas.drawText(text, left, y, paint)
        }
    }
}

/*
 * Draws a SeekBar as a round knob and maps touch angles onto its 0..STEPS progress. On DOWN,
 * onTouchEvent arms both a delayed muteHold runnable and the KnobHold timer. MOVE either leaves
 * the hold alive or, once the finger really drags, cancels it and turns the knob by angle deltas.
 * UP checks the hold first and only then treats a plain tap as a direct position pick. select
 * converts an angle into a step and is ignored while muted.
 */
package de.calnenia.ptt

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.SeekBar
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Radio-style receive volume knob. The 270° scale starts at 135°; a tap selects
 * the tapped position, a drag turns the knob gradually and a long press toggles
 * mute. Haptic feedback is emitted only when the selected step changes.
 */
class VolumeKnob(context: Context) : SeekBar(context) {
    companion object {
        private const val START = 135f
        private const val SWEEP = 270f
        const val STEPS = 20
        const val DEFAULT = 13
    }

    /**
     * Setting muted changes the label colour and the content description but does not call
     * onMuteChanged; only triggerMute does that.
     */
    var muted: Boolean = false
        set(value) {
            field = value
            invalidate()
            contentDescription = if (value) Language.receiveVolumeMutedLabel() else Language.receiveVolumeLabel()
        }
    var onMuteChanged: ((Boolean) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stays null until the first size change, and until then the centre disc is drawn without the
     * gradient.
     */
    private var finish: Shader? = null
    /**
     * True from a DOWN inside the circle until finishTouch; MOVE, UP and triggerMute ignore
     * presses where this is false.
     */
    private var touching = false
    /**
     * Set when this press toggled mute, so MOVE stops turning the knob and UP skips tap selection.
     */
    private var held = false
    /**
     * Set once the drag threshold is passed; from then on, every MOVE rotates the knob.
     */
    private var turning = false
    /**
     * Accumulated knob angle in degrees within 0..SWEEP, seeded from progress on DOWN.
     */
    private var rotation = 0f
    private var downX = 0f; private var downY = 0f; private var lastAngle = 0f
    private val hold = KnobHold()
    private val muteHold = Runnable { triggerMute() }

    init {
        // max = STEPS gives progress 0..20, so each step spans 270/20 = 13.5 degrees of the scale.
        max = STEPS; keyProgressIncrement = 1
        contentDescription = Language.receiveVolumeLabel()
        isFocusable = true
        background = null
    }

    /**
     * Called from both the delayed muteHold and ACTION_UP. It acts only while a press is active
     * and hold.trigger agrees at the current uptime.
     */
    private fun triggerMute() {
        if (touching && hold.trigger(SystemClock.uptimeMillis())) {
            held = true
            muted = !muted
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onMuteChanged?.invoke(muted)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        finish = LinearGradient(0f, h * 0.2f, w.toFloat(), h * 0.8f, intArrayOf(0xFF555E65.toInt(), 0xFF292F35.toInt(), 0xFF181D21.toInt()), floatArrayOf(0f, 0.43f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f; val r = min(cx, cy)
        // Tick i sits at START + 13.5*i degrees. Ticks up to progress are lit, and every fifth
        // tick is thicker.
        for (i in 0..STEPS) {
            val a = Math.toRadians((START + SWEEP * i / STEPS).toDouble())
            val c = cos(a).toFloat(); val s = sin(a).toFloat()
            paint.color = if (i <= progress) 0xFFE4E6CC.toInt() else 0xFF6B757D.toInt()
            paint.strokeWidth = r * (if (i % 5 == 0) 0.024f else 0.015f)
            canvas.drawLine(cx + c * r * 0.97f, cy + s * r * 0.97f, cx + c * r, cy + s * r, paint)
        }
        paint.textAlign = Paint.Align.CENTER; paint.textSize = r * 0.13f; paint.typeface = Typeface.create("monospace", Typeface.BOLD)
        paint.color = 0xFFE4E6CC.toInt()
        // The numbers are spaced 27 degrees apart, so number n lines up with tick 2n. Subtracting
        // (ascent+descent)/2 centres each label vertically on its point.
        for (i in 0..10) {
            val a = Math.toRadians((START + SWEEP * i / 10).toDouble())
            canvas.drawText(i.toString(), cx + cos(a).toFloat() * r * 0.88f, cy + sin(a).toFloat() * r * 0.88f - (paint.ascent() + paint.descent()) / 2, paint)
        }
        paint.color = 0xFF0D1013.toInt(); canvas.drawCircle(cx, cy + r * 0.035f, r * 0.78f, paint)
        paint.color = 0xFF384047.toInt(); canvas.drawCircle(cx, cy, r * 0.75f, paint)
        paint.strokeWidth = r * 0.032f
        // Draws 36 grip notches, one every 10 degrees around the rim.
        repeat(36) { i -> canvas.save(); canvas.rotate(i * 10f, cx, cy); paint.color = 0xFF12171A.toInt(); canvas.drawLine(cx, cy - r * 0.74f, cx, cy - r * 0.63f, paint); canvas.restore() }
        paint.shader = finish; canvas.drawCircle(cx, cy, r * 0.62f, paint); paint.shader = null
        paint.color = 0xFF626E76.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = r * 0.011f; canvas.drawCircle(cx, cy, r * 0.62f, paint)
        paint.style = Paint.Style.FILL
        // The pointer is drawn pointing up, hence the extra 90 degrees. At progress 0 the rotation
        // is 225 degrees, which puts the pointer lower-left at START.
        canvas.save(); canvas.rotate(START + SWEEP * progress / STEPS + 90f, cx, cy)
        paint.color = 0xFFE4E6CC.toInt(); canvas.drawRoundRect(cx - r * 0.035f, cy - r * 0.54f, cx + r * 0.035f, cy - r * 0.32f, r * 0.025f, r * 0.025f, paint); canvas.restore()
        paint.color = if (muted) 0xFFFF5550.toInt() else 0xFFA3AAAF.toInt()
        paint.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        paint.textSize = r * 0.23f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("Mute", cx, cy - (paint.ascent() + paint.descent()) / 2, paint)
        if (hasFocus()) { paint.color = 0xFFFFFFFF.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = r * 0.015f; canvas.drawCircle(cx, cy, r * 0.99f, paint); paint.style = Paint.Style.FILL }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        // dx and dy are the pointer's offset from the centre. The angle is in screen
        // coordinates, so 90 degrees is straight down and START (135) is lower-left.
        val dx = event.x - width / 2f; val dy = event.y - height / 2f
        val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
        val radius = min(width, height) / 2f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // DOWN outside the inscribed circle is not consumed, so the rest of the gesture
                // goes elsewhere.
                if (dx * dx + dy * dy > radius * radius) return false
                parent.requestDisallowInterceptTouchEvent(true)
                touching = true; held = false; turning = false; isPressed = true
                // The hold lasts 2 s to mute but only 1 s to unmute, and the same duration is used
                // for the posted runnable.
                hold.begin(SystemClock.uptimeMillis(), if (muted) 1000L else KnobHold.DURATION)
                downX = event.x; downY = event.y; lastAngle = angle; rotation = progress * SWEEP / STEPS
                // Arm the long-press mute on DOWN so a stationary finger triggers it
                // without any MOVE events.
                postDelayed(muteHold, if (muted) 1000L else KnobHold.DURATION)
                return true
            }
            MotionEvent.ACTION_MOVE -> if (touching && !held) {
                val distanceSquared = dx * dx + dy * dy
                // Outside the circle the hold is cancelled and no rotation is applied, but
                // touching stays true.
                if (distanceSquared > radius * radius) { removeCallbacks(muteHold); hold.cancel(); return true }

                // A nearly stationary press stays eligible for the mute hold.
                // Only once the pointer has travelled far enough to look like a
                // real knob drag is the hold cancelled and rotation applied.
                var delta = (angle - lastAngle + 540f) % 360f - 180f
                // lastAngle is updated on every MOVE, even before turning starts, so delta spans
                // only one event. Folding it into -180..180 handles the atan2 wrap: going from 170
                // to -170 gives (-340+540)%360-180 = 20.
                lastAngle = angle
                val travelled = hypot((event.x - downX).toDouble(), (event.y - downY).toDouble())
                val downDistance = hypot((downX - width / 2f).toDouble(), (downY - height / 2f).toDouble())
                // A drag requires three things: the press started at least 0.35 r from the centre,
                // the finger has moved more than the larger of touch slop and 0.2 r, and it is now
                // at least about 0.35 r out (0.12 ≈ 0.346²). A press that starts on the Mute label
                // therefore never turns the knob.
                val dragStarted = downDistance >= radius * 0.35f && travelled > max(ViewConfiguration.get(context).scaledTouchSlop.toDouble(), radius * 0.2) && distanceSquared >= radius * radius * 0.12f
                if (dragStarted) { turning = true; hold.cancel(); removeCallbacks(muteHold) }
                // Clamping to 0..270 means turning past either end stops there instead of
                // wrapping.
                if (turning) { rotation = (rotation + delta).coerceIn(0f, SWEEP); select(rotation) }
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(muteHold)
                if (!touching) return true
                val distanceSquared = dx * dx + dy * dy
                // Releasing outside the circle cancels the hold before the triggerMute check
                // below.
                if (distanceSquared > radius * radius) hold.cancel()
                // Hold detection must precede the ordinary tap fallback.
                triggerMute()
                // Tap selection needs a release in the ring from 0.6 r to r (0.36 = 0.6²), so taps
                // on the centre disc only click.
                if (!held && !turning && distanceSquared >= radius * radius * 0.36f && distanceSquared <= radius * radius) {
                    // Taps in the gap below the scale select zero.
                    val tap = (angle - START + 360f) % 360f
                    // tap is the angle past START, in 0..360. Values from 270 to 315 clamp to full
                    // scale, while 315 and above give zero; for example, straight down gives
                    // (90-135+360)%360 = 315, which selects 0.
                    select(if (tap < SWEEP + 45f) min(tap, SWEEP) else 0f)
                }
                // performClick runs for every completed press, including mute holds and turns.
                finishTouch(); performClick(); return true
            }
            // A second finger ends the press with neither a tap nor a mute toggle, and the later
            // MOVE and UP then see touching false.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> finishTouch()
        }
        return true
    }

    private fun finishTouch() {
        removeCallbacks(muteHold); hold.cancel(); touching = false; isPressed = false
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Removes any pending muteHold so it cannot toggle mute after detachment.
     */
    override fun onDetachedFromWindow() { finishTouch(); super.onDetachedFromWindow() }

    override fun performClick(): Boolean = super.performClick()

    private fun select(value: Float) {
        // While muted, a drag still accumulates rotation, but progress stays unchanged.
        if (muted) return
        // For example, 100 degrees gives 100*20/270 ≈ 7.41, which rounds to step 7. The haptic
        // tick fires only when the rounded step changes.
        val next = (value * STEPS / SWEEP).roundToInt()
        if (next != progress) { progress = next; performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }
    }
}

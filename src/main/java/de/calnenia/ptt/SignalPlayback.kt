/*
 * Sends a plan's frames in order every 20 ms, using the passed clock, sleep, activity check and
 * sink. It returns false once active() is false, and true only if all frames went out and playback
 * is still active. It throws if more than 100 ms late.
 */
package de.calnenia.ptt

import de.calnenia.ptt.codec.AmbeFormat

object SignalPlayback {
    fun run(
        plan: SignalPlan,
        now: () -> Long,
        sleep: (Long) -> Unit,
        active: () -> Boolean,
        send: (ShortArray) -> Unit,
    ): Boolean {
        // Deadlines count from this start time, so sleep overshoot shortens the next wait instead
        // of adding up.
        var next = now()
        repeat(plan.frameCount) { frame ->
            if (!active()) return false
            // Abort if playback falls more than 100 ms behind schedule.
            val lateness = now() - next
            if (lateness > 100) throw IllegalStateException(Language.toneSequenceTimedOutMessage())
            send(plan.frame(frame))
            // Pace frames at 20 ms each.
            next += AmbeFormat.FRAME_DURATION_MS
            while (now() < next) {
                if (!active()) return false
                // Sleeps at most 10 ms, so active() is checked at least that often; a clock that
                // passed next since the loop's check gives 0, and the loop goes on to the next frame.
                sleep(minOf(10, next - now()).coerceAtLeast(0))
            }
        }
        return active()
    }
}

/*
 * Tracks the time since the last activity to decide when the backlight is dimmed.
 */
package de.calnenia.ptt

/** Idle timer that reports when the display backlight should be dimmed. */
class IdleBacklight {
    private var lastActivity = 0L
    var dimmed = false
        private set

    fun activity(now: Long) {
        lastActivity = now
        dimmed = false
    }

    fun tick(now: Long, busy: Boolean): Boolean {
        // A busy tick counts as activity. Otherwise dimmed becomes true once 60000 ms have passed,
        // so it is set at 60000 ms after activity but not at 59999.
        if (busy) activity(now) else dimmed = now - lastActivity >= TIMEOUT_MS
        return dimmed
    }

    companion object {
        const val TIMEOUT_MS = 60_000L
    }
}

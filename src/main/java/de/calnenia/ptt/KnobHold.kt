/*
 * Caller-driven long-press timer: begin arms it, cancel disarms it, and polling trigger returns
 * true once per begin after the duration has passed.
 */
package de.calnenia.ptt

/** Tracks one continuous long-press that fires once after the given duration. */
class KnobHold {
    private var started = 0L
    private var duration = DURATION
    private var eligible = false
    private var fired = false

    fun begin(now: Long, duration: Long = DURATION) {
        started = now
        this.duration = duration
        eligible = true
        fired = false
    }

    fun cancel() {
        eligible = false
    }

    fun trigger(now: Long): Boolean {
        // Fires when now - started >= duration; after that, polls return false until begin arms it
        // again.
        if (!eligible || fired || now - started < duration) return false
        fired = true
        return true
    }

    companion object {
        const val DURATION = 2_000L
    }
}

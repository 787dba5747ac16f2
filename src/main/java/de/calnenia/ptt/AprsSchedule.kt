/*
 * Spaces position beacons one minute apart on the elapsedRealtime clock. initialWait carries the
 * spacing across app restarts from the stored wall-clock time of the last beacon.
 */
package de.calnenia.ptt

/** Position beacon timing; used on the beacon worker thread only. */
class AprsSchedule(initialWait: Long, now: Long) {
    private var next = now + initialWait.coerceIn(0, INTERVAL_MS)

    /** Milliseconds until the next beacon is due, 0 when it is due now. */
    fun remaining(now: Long): Long = (next - now).coerceAtLeast(0)

    fun sent(at: Long) { next = at + INTERVAL_MS }

    companion object {
        const val INTERVAL_MS = 60_000L

        /**
         * The rest of the interval since the last beacon (wall-clock ms, 0 when none); a last time
         * later than now, as after a clock change, waits the full interval.
         */
        fun initialWait(last: Long, now: Long): Long = (INTERVAL_MS - (now - last)).coerceIn(0, INTERVAL_MS)
    }
}

/*
 * Says the display may dim once at least fifteen minutes (900 000 ms) have passed since the last
 * activity.
 */
package de.calnenia.ptt

internal object DisplayIdlePolicy {
    const val DIM_AFTER_MS = 15L * 60L * 1000L

    fun expired(now: Long, lastActivity: Long): Boolean = now - lastActivity >= DIM_AFTER_MS
}

/*
 * Decides when the station status (">" packet) goes to APRS-IS: as soon as the radio status
 * differs from the text last sent, and again after REFRESH_MS so a reconnected server learns it.
 */
package de.calnenia.ptt

/** Station status timing; used on the beacon worker thread only. */
class AprsStatusSchedule {
    private var desired: String? = null
    private var last: String? = null
    private var lastAt = 0L

    fun setDesired(text: String?) { desired = text }

    /** The text to send now, or null. */
    fun pending(now: Long): String? = desired?.takeIf { it != last || now - lastAt >= REFRESH_MS }

    /** Called only after a successful send, so a failed send stays pending. */
    fun sent(text: String, now: Long) { last = text; lastAt = now }

    companion object { const val REFRESH_MS = 600_000L }
}

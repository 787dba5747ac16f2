/*
 * Hands the radio's station status from RadioService (main thread, every state update) to the
 * APRS beacon worker, which sends it as APRS-IS status.
 */
package de.calnenia.ptt

/** Process-wide radio status text for APRS-IS; null until RadioService has set one. */
object AprsRuntime {
    @Volatile private var status: String? = null
    val radioStatus: String? get() = status
    fun setRadioStatus(value: String?) { status = value }
}

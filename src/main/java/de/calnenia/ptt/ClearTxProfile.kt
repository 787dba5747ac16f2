/*
 * Replaces stored tone settings with TONE only when the stored schema precedes SCHEMA.
 */
package de.calnenia.ptt

internal object ClearTxProfile {
    const val SCHEMA = 1
    val TONE = ToneSettings(1, 2, 3)

    fun applyOnce(storedSchema: Int, tones: ToneSettings): ToneSettings =
        if (storedSchema < SCHEMA) TONE else tones
}

/*
 * Bundles three equalizer step indices, each meant for 0…4; TRANSMIT copies its steps from
 * TransmitEqualizer's defaults.
 */
package de.calnenia.ptt

/** Three-band tone as discrete steps. */
data class ToneSettings(val bass: Int, val mids: Int, val treble: Int) {
    companion object {
        val TRANSMIT = ToneSettings(TransmitEqualizer.DEFAULT_BASS,
            TransmitEqualizer.DEFAULT_MIDS, TransmitEqualizer.DEFAULT_TREBLE)
        val FLAT = ToneSettings(2, 2, 2)   // 0 dB gain in every band
    }
}

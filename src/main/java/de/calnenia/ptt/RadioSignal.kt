/*
 * Turns the meter level RadioAudio reports (linear amplitude 0..1; SpecialRadioLayout passes -120
 * when there is none) into the number of lit segments of the face's 15-segment bar, on VuMeter's
 * dBFS scale, so nothing and silence both light no segment.
 */
package de.calnenia.ptt

object RadioSignal {
    fun leds(level: Float): Int = VuMeter.bars(VuMeter.db(level.toDouble()))
}

/*
 * Shapes 8 kHz microphone samples for transmission: each sample runs through three cascaded biquad
 * filters, is scaled by the mic gain and passes a soft limiter before becoming a 16-bit sample
 * again. Call setSteps or setTone first; until then every filter passes samples unchanged. The
 * filters keep delay state between calls, so one instance serves one continuous sample stream.
 */
package de.calnenia.ptt

import de.calnenia.ptt.codec.AmbeFormat

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The on-air path from microphone to codec.
 *
 * The three-band tone (bass shelf at 350 Hz, mids peak at 1600 Hz, treble
 * shelf at 1500 Hz; 5 steps of −12…+12 dB) is followed by the mic gain and
 * a soft limiter.
 */
class TransmitEqualizer(private val speechVoicing: Boolean = true) {
    // Cookbook shelves at Q = 1/√2 for bass and treble, a peaking filter
    // for mids; only frequency and gain enter
    private val bass = Biquad(350.0, Band.LOW)
    private val mids = Biquad(1600.0, Band.PEAK)
    private val treble = Biquad(1500.0, Band.HIGH)

    /**
     * Sets each band to one of the gain steps −12, −6, 0, +6, +12 dB.
     * With [speechVoicing] bass gets an extra −2 dB and mids −1 dB.
     */
    fun setSteps(bassStep: Int, midStep: Int, trebleStep: Int) {
        // Steps index the five-entry gains table, so values outside 0…4 throw; e.g. bass step 4
        // with voicing sets +10 dB.
        bass.setGain(gains[bassStep] + if (speechVoicing) -2 else 0)
        mids.setGain(gains[midStep] + if (speechVoicing) -1 else 0)
        treble.setGain(gains[trebleStep])
    }

    fun setTone(tone: ToneSettings) =
        setSteps(tone.bass, tone.mids, tone.treble)

    fun process(sample: Short, micGain: Float): Short {
        val eq = treble.process(mids.process(bass.process(sample.toDouble())))
        // Rounding stays within Short range because soften never returns more than 32767 in
        // magnitude.
        return soften(eq * micGain).roundToInt().toShort()
    }

    /**
     * Gently compresses peaks beyond 25000 (of 32767) into the remaining
     * headroom instead of clipping.
     */
    private fun soften(x: Double): Double {
        val ax = abs(x)
        if (ax <= LIMIT) return x
        val over = ax - LIMIT
        // Excess above LIMIT becomes HEADROOM·over/(HEADROOM+over), which approaches but never
        // exceeds 32767; e.g. 30000 becomes about 28042.
        val squashed = LIMIT + HEADROOM * over / (HEADROOM + over)
        return sign(x) * squashed
    }

    private enum class Band { LOW, PEAK, HIGH }

    /** Cookbook low-shelf/high-shelf/peaking, recalculated only when the gain changes. */
    private class Biquad(frequency: Double, private val band: Band) {
        /**
         * The sample rate is fixed at 8000 Hz; e.g. the 350 Hz bass band gives an angle of about
         * 0.275 rad.
         */
        private val angle = 2 * PI * frequency / AmbeFormat.SAMPLE_RATE
        private val cosine = cos(angle)
        private val sine = sin(angle)
        private var gain = 0
        private var b0 = 1.0
        private var b1 = 0.0
        private var b2 = 0.0
        private var a1 = 0.0
        private var a2 = 0.0
        private var z1 = 0.0
        private var z2 = 0.0

        fun setGain(db: Int) {
            // Skipping an unchanged gain avoids recomputing; the initial 0 dB with pass-through
            // coefficients matches what a 0 dB shelf or peak would compute.
            if (gain == db) return
            gain = db
            // The amplitude factor is 10^(dB/40), e.g. +12 dB gives about 2.0 and −12 dB about
            // 0.5.
            val a = 10.0.pow(db / 40.0)
            val a0: Double
            if (band == Band.PEAK) {
                val alpha = sine / 1.7          // Q = 0.85
                a0 = 1 + alpha / a
                b0 = 1 + alpha * a
                b1 = -2 * cosine
                b2 = 1 - alpha * a
                a1 = b1
                a2 = 1 - alpha / a
            } else {
                val beta = sqrt(2 * a) * sine   // Q = 1/√2
                val pos = a + 1
                val neg = a - 1
                // One formula set serves both shelves: the sign flips the cosine terms between the
                // high-shelf form (+1) and the low-shelf form (−1).
                val sign = if (band == Band.HIGH) 1.0 else -1.0
                a0 = pos - sign * neg * cosine + beta
                b0 = a * (pos + sign * neg * cosine + beta)
                b1 = -2 * sign * a * (neg + sign * pos * cosine)
                b2 = a * (pos + sign * neg * cosine - beta)
                a1 = sign * 2 * (neg - sign * pos * cosine)
                a2 = pos - sign * neg * cosine - beta
            }
            b0 /= a0; b1 /= a0; b2 /= a0; a1 /= a0; a2 /= a0
        }

        fun process(x: Double): Double {
            val y = b0 * x + z1
            // Transposed direct form II: z1 and z2 carry the filter history between samples and
            // are not cleared when the gain changes.
            z1 = b1 * x - a1 * y + z2
            z2 = b2 * x - a2 * y
            return y
        }
    }

    companion object {
        const val DEFAULT_BASS = 2
        const val DEFAULT_MIDS = 4
        const val DEFAULT_TREBLE = 4
        const val FIXED_MIC_GAIN = 2.494078f
        private val gains = intArrayOf(-12, -6, 0, 6, 12)
        private const val LIMIT = 25_000.0
        private const val HEADROOM = 32767.0 - LIMIT

        fun label(step: Int): String {
            val db = gains[step]
            return when {
                db == 0 -> "0 dB"
                db in 1..12 -> "+$db dB"
                else -> "−${-db} dB"
            }
        }

        /**
         * Equalizer with the default speech voicing and the TRANSMIT tone.
         */
        fun fixedProfile() = TransmitEqualizer().also {
            it.setTone(ToneSettings.TRANSMIT)
        }
    }
}

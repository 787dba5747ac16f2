/*
 * Holds a transmit signal as 8 kHz 16-bit PCM cut into 160-sample frames, built either from tone
 * segments or from a speech clip. Tone plans synthesize every sample once, at construction, into a
 * zero-padded buffer. Speech plans keep the clip and compute each frame on request, adding silence
 * around the takes and pauses between them. Callers read frames by index from 0 below frameCount.
 */
package de.calnenia.ptt

import de.calnenia.ptt.codec.AmbeFormat

import kotlin.math.roundToInt
import kotlin.math.sin

class SignalPlan(
    val segments: List<ToneSegment>,
    private val speech: ShortArray? = null,
    private val repetitions: Int = 1,
) {
    val sampleRate = AmbeFormat.SAMPLE_RATE
    /**
     * Speech length is the takes plus 4000 samples of silence before and after plus a 4000-sample
     * pause between takes; e.g. 1600 samples times 3 gives 4800 + 8000 + 8000 = 20800. Tones take
     * 8 samples per millisecond.
     */
    val sampleCount: Int = speech?.let { it.size * repetitions + 8000 + (repetitions - 1) * 4000 }
        ?: segments.sumOf { 8 * it.milliseconds }
    /**
     * Rounds up to whole frames; e.g. 20800 gives 130 frames, 20801 gives 131.
     */
    val frameCount: Int = (sampleCount + AmbeFormat.PCM_SAMPLES_PER_FRAME - 1) / AmbeFormat.PCM_SAMPLES_PER_FRAME
    /**
     * The buffer is sized to whole frames so the last frame reads zeros past sampleCount.
     */
    private val samples = if (speech != null) null else ShortArray(frameCount * AmbeFormat.PCM_SAMPLES_PER_FRAME).also { out ->
        var index = 0
        segments.forEach { segment ->
            val sampleCount = 8 * segment.milliseconds
            // Zero-frequency segments stay silent because the new array is all zeros, but index
            // still advances past them.
            if (segment.frequency > 0) {
                for (i in 0 until sampleCount) {
                    // Linear fade over the first and last 8 samples (1 ms at 8 kHz) of each tone.
                    val edge = minOf(1.0, minOf(i / 8.0, (sampleCount - 1 - i) / 8.0))
                    // Phase restarts at zero for each segment.
                    val angle = 2.0 * Math.PI * segment.frequency * i / sampleRate
                    out[index + i] = (6000.0 * edge * sin(angle)).roundToInt().toShort()
                }
            }
            index += sampleCount
        }
    }

    fun frame(index: Int): ShortArray {
        require(index in 0 until frameCount)
        if (speech == null) {
            return samples!!.copyOfRange(index * AmbeFormat.PCM_SAMPLES_PER_FRAME, index * AmbeFormat.PCM_SAMPLES_PER_FRAME + AmbeFormat.PCM_SAMPLES_PER_FRAME)
        }

        // Speech is preceded and followed by 4000 samples of silence, and repeated
        // takes are separated by 4000-sample pauses.
        return ShortArray(AmbeFormat.PCM_SAMPLES_PER_FRAME) { offset ->
            val position = index * AmbeFormat.PCM_SAMPLES_PER_FRAME + offset - 4000
            if (position < 0 || position >= sampleCount - 8000) return@ShortArray 0
            // With 1600-sample speech, position 5700 gives take 1 and takePosition 100.
            val take = position / (speech.size + 4000)
            val takePosition = position % (speech.size + 4000)
            if (take >= repetitions || takePosition >= speech.size) 0 else speech[takePosition]
        }
    }

    companion object {
        /// Speech plan from mono 8 kHz PCM of 800 to 720000 samples, played
        /// `repetitions` (1 to 3) times.
        fun speech(pcm: ShortArray, repetitions: Int = 3): SignalPlan {
            // 800 to 720000 samples is 0.1 to 90 seconds at 8 kHz.
            require(pcm.size in 800..720_000)
            require(repetitions in 1..3)
            return SignalPlan(
                emptyList(),
                speech = pcm.copyOf(),
                repetitions = repetitions,
            )
        }
    }
}

/*
 * Checks an encoder, supplied as reset and encode callbacks, before transmitting: each frame holds
 * 160 samples, 20 ms at 8 kHz, and must encode to exactly 9 bytes, otherwise check throws
 * IllegalStateException.
 */
package de.calnenia.ptt

import de.calnenia.ptt.codec.AmbeFormat
import kotlin.math.PI
import kotlin.math.sin

/**
 * Spins up and checks the encoder before a transmission.
 */
object TxPreparation {
    private const val SPINUP_FRAMES = 12

    /**
     * Resets the encoder, feeds it a harmonic tone and checks that every
     * frame encodes to 9 bytes; the encoder is reset again afterwards.
     */
    fun warmUp(reset: () -> Unit, encode: (ShortArray) -> ByteArray) {
        reset()
        try {
            val tone = ShortArray(AmbeFormat.PCM_SAMPLES_PER_FRAME) {
                val t = it.toDouble()
                // 440 Hz + 880 Hz at 8 kHz sample rate
                (2_400.0 * sin(2 * PI * 440 * t / AmbeFormat.SAMPLE_RATE) +
                    1_200.0 * sin(2 * PI * 880 * t / AmbeFormat.SAMPLE_RATE)
                        ).toInt().toShort()
            }
            repeat(SPINUP_FRAMES) { check(encode(tone).size == AmbeFormat.BYTES_PER_FRAME) }
        } finally {
            // Resetting in finally clears the state left by the warm-up tone even when a check
            // fails.
            reset()
        }
    }

    /**
     * Resets the encoder and checks that a silent frame encodes to 9 bytes.
     */
    fun prepare(reset: () -> Unit, encode: (ShortArray) -> ByteArray) {
        reset()
        check(encode(ShortArray(AmbeFormat.PCM_SAMPLES_PER_FRAME)).size == AmbeFormat.BYTES_PER_FRAME)
    }
}

/*
 * Sizes of AMBE frames, and checks that throw IllegalArgumentException on a wrong length.
 */
package de.calnenia.ptt.codec

object AmbeFormat {
    const val SAMPLE_RATE = 8_000
    const val PCM_SAMPLES_PER_FRAME = 160
    /**
     * 160 samples at 8000 Hz give 20 ms per frame.
     */
    const val FRAME_DURATION_MS = 20
    const val BYTES_PER_FRAME = 9

    fun validatePcm(pcm: ShortArray) {
        require(pcm.size == PCM_SAMPLES_PER_FRAME) { "AMBE PCM frame must contain 160 samples" }
    }

    fun validateAmbe(ambe: ByteArray) {
        require(ambe.size == BYTES_PER_FRAME) { "D-STAR AMBE frame must contain 9 bytes" }
    }
}

/*
 * Backs AmbeCodec with a native library that loads once, on first read of the lazy flag. If
 * loading fails, createOrNull returns null, and encode and decode throw IllegalStateException.
 * Frame sizes are checked before and after each native call, so a native result of the wrong
 * length throws too.
 */
package de.calnenia.ptt.codec

class NativeAmbeCodec private constructor() : AmbeCodec {
    override val isAvailable: Boolean
        get() = loaded

    override fun encode(pcm: ShortArray): ByteArray {
        check(isAvailable) { "AMBE encoder/decoder backend not installed" }
        AmbeFormat.validatePcm(pcm)
        return nativeEncode(pcm).also(AmbeFormat::validateAmbe)
    }

    override fun decode(ambe: ByteArray): ShortArray {
        check(isAvailable) { "AMBE encoder/decoder backend not installed" }
        AmbeFormat.validateAmbe(ambe)
        return nativeDecode(ambe).also(AmbeFormat::validatePcm)
    }

    /**
     * Allows 0 through 10 frames, the same range the transmit pipeline requires.
     */
    fun encoderDelayFrames(): Int = nativeEncoderDelayFrames().also {
        check(it in 0 until 11)
    }
    fun decodeLost(): ShortArray = nativeDecodeLost().also(AmbeFormat::validatePcm)
    fun resetEncoder() = nativeReset(encoder = true)
    fun resetDecoder() = nativeReset(encoder = false)

    private external fun nativeEncode(pcm: ShortArray): ByteArray
    private external fun nativeDecode(ambe: ByteArray): ShortArray
    private external fun nativeEncoderDelayFrames(): Int
    private external fun nativeDecodeLost(): ShortArray
    private external fun nativeReset(encoder: Boolean)

    companion object {
        // Link errors and security denials only mark the codec unavailable, and nothing is thrown.
        private val loaded by lazy {
            try {
                System.loadLibrary("dstar_ambe")
                true
            } catch (_: UnsatisfiedLinkError) {
                false
            } catch (_: SecurityException) {
                false
            }
        }

        // The constructor is private, so this is the only way to get an instance.
        fun createOrNull(): NativeAmbeCodec? =
            if (loaded) {
                NativeAmbeCodec().takeIf { codec ->
                    codec.isAvailable
                }
            } else {
                null
            }
    }
}

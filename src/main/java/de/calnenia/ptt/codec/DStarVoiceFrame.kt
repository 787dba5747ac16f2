/*
 * Pairs a 9-byte AMBE frame with 3 bytes of slow data, joining them into a 12-byte payload and
 * splitting such a payload back into its parts.
 */
package de.calnenia.ptt.codec

data class DStarVoiceFrame(
    val ambe: ByteArray,
    val slowData: ByteArray,
) {
    init {
        AmbeFormat.validateAmbe(ambe)
        require(slowData.size == 3) { "D-STAR slow data must contain 3 bytes" }
    }

    fun payload(): ByteArray = ambe + slowData

    companion object {
        fun fromPayload(payload: ByteArray): DStarVoiceFrame {
            require(payload.size == 12) { "D-STAR voice payload must contain 12 bytes" }
            // copyOfRange gives the frame arrays of its own, apart from the payload.
            return DStarVoiceFrame(
                ambe = payload.copyOfRange(0, AmbeFormat.BYTES_PER_FRAME),
                slowData = payload.copyOfRange(AmbeFormat.BYTES_PER_FRAME, 12),
            )
        }
    }
}

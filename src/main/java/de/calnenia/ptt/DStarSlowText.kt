/*
 * Maps a frame number to three scrambled bytes: frame 0 gives the bytes DStarSlowDecoder expects
 * first, frames 1 to 8 give four six-byte text blocks, and all other frames give filler.
 */
package de.calnenia.ptt

/** Builds scrambled D-STAR slow-data blocks for the slow-data status text. */
object DStarSlowText {
    private val scramble = intArrayOf(112, 79, 147)

    fun chunk(sequence: Int, text: String): ByteArray {
        require(sequence in 0 until 21)
        if (sequence == 0) return byteArrayOf(0x55, 0x2D, 0x16)
        if (text.isBlank() || sequence > 8) return byteArrayOf(0x16, 0x29, 0xF5.toByte())
        val value = text.map { if (it.code in 0x20..0x7E) it else ' ' }.joinToString("")
            .take(20).padEnd(20)
        val start = (sequence - 1) * 3
        return ByteArray(3) { index ->
            val position = start + index
            val marker = position / 6
            val offset = position % 6
            // Example: sequence 3 covers positions 6 to 8, which gives header 0x41 and then text
            // characters 5 and 6.
            val plain = if (offset == 0) 0x40 or marker else value[marker * 5 + offset - 1].code
            (plain xor scramble[index]).toByte()
        }
    }
}

/*
 * Produces each frame's three scrambled slow-data bytes. Frames 1 to 8 carry the status text. With
 * GPS data, each odd frame from 9 on builds a block of up to five characters, and the following
 * even frame sends its second half.
 */
package de.calnenia.ptt

/** Builds the scrambled D-STAR slow-data blocks for TX text and GPS data. */
class DStarSlowEncoder {
    private var data = ""
    private var cursor = 0
    private var block = ByteArray(6) { 0x66 }

    fun reset() {
        data = ""
        cursor = 0
        block.fill(0x66)
    }

    fun chunk(seq: Int, text: String, gps: String?): ByteArray {
        require(seq in 0 until 21)
        if (gps == null) reset()
        if (seq <= 8 || gps == null) return DStarSlowText.chunk(seq, text)
        if (seq % 2 == 1) {
            // The GPS string is reloaded only after it has been fully sent; for example, 12
            // characters go out as blocks of 5, 5 and 2.
            if (cursor >= data.length) {
                data = gps
                cursor = 0
            }
            block.fill(0x66)
            val length = minOf(5, data.length - cursor)
            block[0] = (0x30 or length).toByte()
            repeat(length) { block[it + 1] = data[cursor++].code.toByte() }
        }
        val base = if (seq % 2 == 1) 0 else 3
        val scramble = intArrayOf(112, 79, 147)
        return ByteArray(3) {
            (block[base + it].toInt() xor scramble[it]).toByte()
        }
    }
}

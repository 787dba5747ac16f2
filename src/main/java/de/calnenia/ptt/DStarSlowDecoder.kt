/*
 * Reassembles received slow data in 21-frame cycles. Frame 0 must carry the sync bytes, and frames
 * 1 to 20 must follow in order. Each odd and even pair forms a descrambled six-byte block. Text
 * blocks fill four parts that become info.text once all four are present, and GPS characters build
 * a line that DprsCodec parses. accept returns the new RxSlowInfo only when it changed.
 */
package de.calnenia.ptt

/**
 * Reassembles the received D-STAR slow-data stream (status text and embedded DPRS).
 */
class DStarSlowDecoder {
    private var call = ""
    private var first: ByteArray? = null
    // Next expected sequence number, -1 while waiting for a sync block
    private var expected = -1
    private val gps = StringBuilder()
    private val parts = arrayOfNulls<String>(4)
    private var info = RxSlowInfo()

    private fun clearPartial() {
        first = null
        gps.clear()
        parts.fill(null)
    }

    fun reset(station: String) {
        call = station
        expected = -1
        clearPartial()
        info = RxSlowInfo()
    }

    fun accept(seq: Int, slow: ByteArray): RxSlowInfo? {
        if (seq !in 0 until 21 || slow.size != 3) {
            clearPartial()
            expected = -1
            return null
        }
        if (seq == 0) {
            if (!slow.contentEquals(byteArrayOf(0x55, 0x2D, 0x16))) {
                clearPartial()
                expected = -1
                return null
            }
            // A sync frame that arrives mid-cycle discards partial data. After a complete cycle
            // expected is 0, so the text parts collected so far carry into the next cycle.
            if (expected != 0 && expected != -1) clearPartial()
            first = null
            expected = 1
            return null
        }
        if (expected != seq) {
            clearPartial()
            expected = -1
            return null
        }
        // After frame 20 this gives 0, so only a sync frame is accepted next.
        expected = (seq + 1) % 21
        val scramble = intArrayOf(112, 79, 147)
        val descrambled = ByteArray(3) { index ->
            (slow[index].toInt() xor scramble[index]).toByte()
        }
        if (seq % 2 == 1) {
            first = descrambled
            return null
        }
        // An even frame with no stored odd half is dropped.
        val firstBlock = first ?: return null
        val block = firstBlock + descrambled
        first = null
        val before = info
        val type = block[0].toInt() and 0xF0
        val length = block[0].toInt() and 0x0F
        when {
            type == 0x40 && length in 0..3 -> {
                // Part 0 starts a new message. Each of the four parts holds five characters, 20 in
                // all.
                if (length == 0) parts.fill(null)
                if (block.drop(1).all { it in 0x20..0x7E }) {
                    parts[length] = String(block, 1, 5, Charsets.US_ASCII)
                }
                if (parts.all { it != null }) info = info.copy(text = parts.joinToString("") { it.orEmpty() }.trim())
            }
            type == 0x30 && length in 1..5 -> for (index in 1..length) {
                val value = block[index].toInt() and 0xFF
                if (value == 0x0D) {
                    gps.append('\r')
                    // Only the text from the last "$$CRC" up to the carriage return is parsed, and
                    // the buffer is cleared either way.
                    val start = gps.lastIndexOf("\$\$CRC")
                    if (start >= 0) DprsCodec.parse(gps.substring(start), call)?.let { info = info.copy(position = it) }
                    gps.clear()
                } else if (value in 0x20..0x7E) {
                    gps.append(value.toChar())
                    if (gps.length > 256) gps.clear()
                } else gps.clear()
            }
        }
        return if (info != before) info else null
    }
}

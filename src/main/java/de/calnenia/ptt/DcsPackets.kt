/*
 * Builds and checks fixed-layout byte packets for linking to a reflector, polling it and carrying
 * voice frames. Callsign fields are ASCII, zero-padded to a fixed width. The builders (link, poll,
 * voice) write fields into a zeroed array at fixed offsets. The checkers accept a packet only if
 * its length and fields match the given DStarId and DExtraEndpoint, and otherwise return null or
 * false.
 */
package de.calnenia.ptt

object DcsPackets {
    /**
     * Truncating first and then padding with NUL always yields exactly size bytes.
     */
    private fun textBytes(text: String, size: Int): ByteArray =
        text.take(size).padEnd(size, '\u0000').toByteArray(Charsets.US_ASCII)

    private fun ByteArray.asText(start: Int, size: Int): String =
        String(this, start, size, Charsets.US_ASCII)

    fun link(id: DStarId, endpoint: DExtraEndpoint, unlink: Boolean = false): ByteArray {
        // A link request is 519 bytes with the HTML text at offset 19. An unlink is only the
        // 19-byte header, with a space in place of the module at byte 9. Byte 10 stays zero.
        val data = ByteArray(if (unlink) 19 else 519)
        textBytes(id.callsign, 8).copyInto(data, 0)
        data[8] = 'A'.code.toByte()
        data[9] = if (unlink) ' '.code.toByte() else endpoint.module.toByte()
        textBytes(endpoint.reflector, 8).copyInto(data, 11)
        if (!unlink) "<html>N0CALL MultiMApp</html>".toByteArray(Charsets.UTF_8).copyInto(data, 19)
        return data
    }

    fun acknowledgement(data: ByteArray, id: DStarId, endpoint: DExtraEndpoint): String? {
        if (data.size != 14 || data.asText(0, 8) != id.callsign.padEnd(8, '\u0000') || data[8] != 'A'.code.toByte()) return null
        val type = data.asText(10, 3)
        // ACK must name our module. NAK is also accepted with a space, the byte an unlink request
        // sends; && binds tighter than ||.
        return if (type == "ACK" && data[9] == endpoint.module.toByte() || type == "NAK" && (data[9] == endpoint.module.toByte() || data[9] == ' '.code.toByte())) type else null
    }

    fun poll(id: DStarId, endpoint: DExtraEndpoint): ByteArray {
        val data = ByteArray(17)
        // Bytes 8 and 16 stay zero.
        textBytes(id.withModule('A'), 8).copyInto(data)
        textBytes(endpoint.routingCall, 8).copyInto(data, 9)
        return data
    }

    /**
     * The reply must be 9 bytes: the reflector name, then a final byte of 0 or 10.
     */
    fun reflectorPoll(data: ByteArray, endpoint: DExtraEndpoint): Boolean =
        data.size == 9 && data.asText(0, 8).trim() == endpoint.reflector && data[8].toInt() in listOf(0, 10)

    /**
     * The routing call is compared untrimmed, and only the first 7 callsign characters are
     * compared at offset 9.
     */
    fun linkedPoll(data: ByteArray, id: DStarId, endpoint: DExtraEndpoint): Boolean =
        data.size == 22 && data.asText(0, 8) == endpoint.routingCall && data.asText(9, 7) == id.callsign.padEnd(7, '\u0000') && (data[16] == 'A'.code.toByte() || data[17] == 'A'.code.toByte())

    fun unlinked(data: ByteArray, id: DStarId, endpoint: DExtraEndpoint): Boolean =
        data.size == 19 && data.asText(0, 8) == id.callsign.padEnd(8, '\u0000') && data[8] == 'A'.code.toByte() && data[9] == ' '.code.toByte() && data.asText(11, 8).trim() == endpoint.reflector

    // Voice frame: header calls, stream id at 43, flags/sequence at 45, AMBE at 46, slow data at 55, 24-bit counter at 58, text at 64.
    fun voice(stream: Int, seq: Int, counter: Int, ambe: ByteArray, slow: ByteArray, id: DStarId, endpoint: DExtraEndpoint, text: String = "", end: Boolean = false): ByteArray {
        // Unwritten bytes stay zero, for example 4 to 6 and 62.
        val data = ByteArray(100)
        require(ambe.size == 9 && slow.size == 3)
        textBytes("0001", 4).copyInto(data, 0)
        textBytes(endpoint.routingCall, 8).copyInto(data, 7)
        textBytes(id.withModule('A'), 8).copyInto(data, 15)
        textBytes("CQCQCQ", 8).copyInto(data, 23)
        textBytes(id.padded, 8).copyInto(data, 31)
        textBytes("XMBE", 4).copyInto(data, 39)
        data[43] = stream.toByte()
        // The stream id is little-endian, so 0x1234 gives byte 43 = 0x34 and byte 44 = 0x12. The
        // counter below is little-endian in the same way: 0x010203 gives bytes 03, 02, 01 at 58 to
        // 60.
        data[44] = (stream ushr 8).toByte()
        // 0x40 marks the last frame. receive accepts only sequences 0 to 20 in the low five bits.
        data[45] = ((if (end) 0x40 else 0) or seq).toByte()
        ambe.copyInto(data, 46)
        slow.copyInto(data, 55)
        data[58] = counter.toByte()
        data[59] = (counter ushr 8).toByte()
        data[60] = (counter ushr 16).toByte()
        data[61] = 1
        data[63] = 0x21
        // Characters outside printable ASCII become spaces, and the text fills bytes 64 to 83.
        text.map { if (it.code in 32..126) it else ' ' }.joinToString("").let { textBytes(it, 20).copyInto(data, 64) }
        return data
    }

    data class Voice(val stream: Int, val sequence: Int, val counter: Int, val end: Boolean, val call: String, val ambe: ByteArray, val slow: ByteArray)

    fun receive(data: ByteArray, endpoint: DExtraEndpoint): Voice? {
        /**
         * The routing call may appear in either call field, at 7 or at 15.
         */
        if (data.size < 100 || data.asText(0, 4) != "0001" || (data.asText(7, 8) != endpoint.routingCall && data.asText(15, 8) != endpoint.routingCall)) return null
        val stream = (data[43].toInt() and 255) or ((data[44].toInt() and 255) shl 8)
        val flags = data[45].toInt()
        /**
         * A frame is rejected for stream 0, for flag bits 0x80 or 0x20, or for a sequence above
         * 20. For example, flags 0x45 give sequence 5 with end set.
         */
        if (stream == 0 || flags and 0xA0 != 0 || flags and 0x1F > 20) return null
        val call = data.asText(31, 8).trim()
        /**
         * The four bytes at 39, where voice() writes "XMBE", are appended as a suffix when not
         * blank, so "AB1CD" becomes "AB1CD / XMBE".
         */
        val text = data.asText(39, 4).trim()
        if (call.isBlank() || call.any { c -> c !in 'A'..'Z' && c !in '0'..'9' && c != '/' && c != ' ' } || text.any { it.code !in 32..126 }) return null
        val counter = (data[58].toInt() and 255) or ((data[59].toInt() and 255) shl 8) or ((data[60].toInt() and 255) shl 16)
        /**
         * copyOfRange gives Voice its own AMBE and slow-data arrays, separate from the packet
         * buffer.
         */
        return Voice(stream, flags and 0x1F, counter, flags and 0x40 != 0, if (text.isNotBlank()) "$call / $text" else call, data.copyOfRange(46, 55), data.copyOfRange(55, 58))
    }
}

/*
 * Builds and inspects the byte packets exchanged with a reflector. Poll and link packets carry the
 * padded own call, while header, voice and end packets all start from one 12-byte prefix and then
 * get a kind byte, a big-endian stream ID and a control byte. The caller passes the same stream ID
 * to header, voice and end so they belong together. Incoming data is classified with matches,
 * stream, receivedCall and acknowledgement.
 */
package de.calnenia.ptt

/** Minimal DExtra wire format used by reflectors. */
object DExtraPackets {
    private val prefix = byteArrayOf('D'.code.toByte(), 'S'.code.toByte(), 'V'.code.toByte(), 'T'.code.toByte(), 0, 0, 0, 0, 0x20, 0, 1, 2)
    private val sync = byteArrayOf(0x55, 0x2d, 0x16)
    private val filler = byteArrayOf(0x16, 0x29, 0xf5.toByte())
    private val endPayload = byteArrayOf(0x55, 0xc8.toByte(), 0x7a, 0, 0, 0, 0, 0, 0, 0x25, 0x1a, 0xc6.toByte())

    /**
     * copyOf(9) cuts the encoded call to nine bytes or pads it with zero bytes.
     */
    fun poll(id: DStarId): ByteArray = id.padded.toByteArray(Charsets.US_ASCII).copyOf(9)
    fun link(id: DStarId, module: Char = DExtraEndpoint.DEFAULT.module, unlink: Boolean = false): ByteArray =
        poll(id).copyOf(11).also { it[8] = module.code.toByte(); it[9] = (if (unlink) ' ' else module).code.toByte(); it[10] = if (unlink) 0 else 11 }

    /** Returns the three characters following an echo of our link packet, or null if the data is no such reply. */
    fun acknowledgement(data: ByteArray, id: DStarId, module: Char): String? =
        if (data.size == 14 && data.copyOf(10).contentEquals(link(id, module).copyOf(10)))
            /**
             * Only a 14-byte reply whose first ten bytes equal our link packet counts, and its
             * bytes 10 to 12 are returned as text.
             */
            String(data, 10, 3, Charsets.US_ASCII) else null

    /**
     * The stream ID goes in big-endian order, so 0x1234 becomes 0x12 at byte 12 and 0x34 at byte
     * 13.
     */
    private fun packet(size: Int, kind: Int, stream: Int, control: Int) = ByteArray(size).also {
        prefix.copyInto(it); it[4] = kind.toByte(); it[12] = (stream ushr 8).toByte(); it[13] = stream.toByte(); it[14] = control.toByte()
    }

    /**
     * Fields sit at fixed offsets 18, 26, 34, 42 and 50, and the checksum is written last because
     * it covers bytes 15 to 53.
     */
    fun header(stream: Int, id: DStarId, endpoint: DExtraEndpoint = DExtraEndpoint.DEFAULT): ByteArray = packet(56, 0x10, stream, 0x80).apply {
        endpoint.routingCall.toByteArray(Charsets.US_ASCII).copyInto(this, 18)
        id.withModule(endpoint.module).toByteArray(Charsets.US_ASCII).copyInto(this, 26)
        "CQCQCQ  ".toByteArray(Charsets.US_ASCII).copyInto(this, 34)
        id.padded.toByteArray(Charsets.US_ASCII).copyInto(this, 42)
        "XMBE".toByteArray(Charsets.US_ASCII).copyInto(this, 50)
        val check = crc(this); this[54] = check.toByte(); this[55] = (check ushr 8).toByte()
    }

    /**
     * The control byte carries seq, and ambe needs at least nine bytes or copyInto throws.
     */
    fun voice(stream: Int, seq: Int, ambe: ByteArray, text: String = "", slow: ByteArray? = null): ByteArray = packet(27, 0x20, stream, seq).apply {
        ambe.copyInto(this, 15, 0, 9)
        require(slow == null || slow.size == 3)
        ((slow ?: DStarSlowText.chunk(seq, text))).copyInto(this, 24)
    }

    /**
     * Setting bit 0x40 marks the final frame, so seq 20 (0x14) becomes 0x54.
     */
    fun end(stream: Int, seq: Int): ByteArray = packet(27, 0x20, stream, seq or 0x40).also { endPayload.copyInto(it, 15) }

    fun matches(data: ByteArray, size: Int, kind: Int) =
        data.size == size && (0..3).all { data[it] == prefix[it] } && data[4].toInt() == kind && data[8].toInt() == 0x20
    /**
     * The inverse of packet(): both bytes are masked to unsigned, so 0xFF 0x01 reads as 65281.
     */
    fun stream(data: ByteArray) = ((data[12].toInt() and 0xff) shl 8) or (data[13].toInt() and 0xff)
    /** Returns the sender's call and, when present, its suffix from a received header for our module. */
    fun receivedCall(data: ByteArray, module: Char): String? {
        // Mirrors the layout of header(): own call @42, suffix @50,
        // module as the last character of the routing call @25.
        if (data[14].toInt() != 0x80.toByte().toInt() || data[25].toInt() != module.code.toByte().toInt()) return null
        val callsign = String(data, 42, 8, Charsets.US_ASCII).trim()
        // The call may contain only A–Z, 0–9, '/' and space, and an empty call is rejected.
        if (callsign.isEmpty() || callsign.any { it !in 'A'..'Z' && it !in '0'..'9' && it != '/' && it != ' ' }) return null
        val suffix = String(data, 50, 4, Charsets.US_ASCII).trim()
        return when {
            suffix.isEmpty() -> callsign
            // A suffix with control or non-ASCII characters is dropped, leaving just the call.
            suffix.any { it.code < 0x20 || it.code >= 0x7f } -> callsign
            else -> "$callsign / $suffix"
        }
    }

    /**
     * The loop processes each byte low bit first with feedback value 0x8408, starting from 0xffff,
     * and inverts the result at the end; header() stores it low byte first.
     */
    private fun crc(header: ByteArray): Int {
        var value = 0xffff
        for (index in 15 until 54) {
            value = value xor (header[index].toInt() and 0xff)
            repeat(8) { value = (value ushr 1) xor if (value and 1 != 0) 0x8408 else 0 }
        }
        return 0xffff xor value
    }
}

/*
 * Builds and recognizes D-Plus reflector packets: fixed control packets are compared byte for
 * byte, and voice traffic is a DExtraPackets frame with a two-byte size prefix added. wrap and
 * unwrap reverse each other for 56-byte and 27-byte frames. end reuses wrap, and receivedCall
 * checks headers against the endpoint's routing call before calling DExtraPackets.
 */
package de.calnenia.ptt

// D-Plus reflector packets. Voice frames delegate to DExtraPackets.
object DPlusPackets {
    fun connect(): ByteArray = byteArrayOf(0x05, 0x00, 0x18, 0x00, 0x01)
    fun disconnect(): ByteArray = byteArrayOf(0x05, 0x00, 0x18, 0x00, 0x00)
    fun poll(): ByteArray = byteArrayOf(0x03, 0x60, 0x00)
    /**
     * A match needs equal length and content, so a packet with trailing bytes is rejected.
     */
    fun isConnect(data: ByteArray): Boolean = data.contentEquals(connect())
    fun isDisconnect(data: ByteArray): Boolean = data.contentEquals(disconnect())
    fun isPoll(data: ByteArray): Boolean = data.contentEquals(poll())

    fun login(id: DStarId): ByteArray {
        val packet = ByteArray(28)
        byteArrayOf(0x1C, 0xC0.toByte(), 0x04, 0x00).copyInto(packet)
        id.callsign.toByteArray(Charsets.US_ASCII).copyInto(packet, 4)
        "DV019999".toByteArray(Charsets.US_ASCII).copyInto(packet, 20)
        return packet
    }

    fun reply(data: ByteArray): String? {
        if (data.size != 8 || !data.copyOf(4).contentEquals(byteArrayOf(0x08, 0xC0.toByte(), 0x04, 0x00))) {
            return null
        }
        // Returns the four bytes after the header as ASCII, or null for any other size or header.
        return String(data, 4, 4, Charsets.US_ASCII)
    }

    fun wrap(raw: ByteArray): ByteArray {
        require(DExtraPackets.matches(raw, 56, 16) || DExtraPackets.matches(raw, 27, 32))
        // The prefix byte is the total size, for example 58 for a 56-byte header or 29 for a
        // 27-byte frame; bytes 12 and 13 are overwritten after prefixing.
        return (byteArrayOf((raw.size + 2).toByte(), 0x80.toByte()) + raw).also { it[12] = 0x02; it[13] = 0x01 }
    }

    /**
     * The wrapped end frame is cut or zero-padded to 32 bytes, then its size byte, indices 17 to
     * 25 and the bytes from 26 on are overwritten.
     */
    fun end(stream: Int, seq: Int): ByteArray = wrap(DExtraPackets.end(stream, seq)).copyOf(32).also {
        it[0] = 0x20
        it.fill(0, 17, 26)
        byteArrayOf(0x55, 0x55, 0x55, 0x55, 0xC8.toByte(), 0x7A).copyInto(it, 26)
    }

    fun unwrap(data: ByteArray): ByteArray? {
        if (data.size !in listOf(29, 32, 58) || (data[0].toInt() and 0xFF) != data.size ||
            data[1] != 0x80.toByte()) return null
        val inner = data.copyOfRange(2, data.size)
        val ok = when (data.size) {
            58 -> DExtraPackets.matches(inner, 56, 16) && inner[14] == 0x80.toByte()
            29 -> DExtraPackets.matches(inner, 27, 32)
            else -> DExtraPackets.matches(inner.copyOf(27), 27, 32) && (inner[14].toInt() and 0x40) != 0
        }
        return if (ok) inner.copyOf(if (data.size == 58) 56 else 27) else null
    }

    fun receivedCall(raw: ByteArray, endpoint: DExtraEndpoint): String? {
        if (!DExtraPackets.matches(raw, 56, 16) || raw[14] != 0x80.toByte()) return null
        val expected = endpoint.routingCall
        val destination = String(raw, 18, 8, Charsets.US_ASCII)
        val gateway = String(raw, 26, 8, Charsets.US_ASCII)
        if (destination != expected && gateway != expected) return null
        // The copy gets endpoint.module at byte 25, so the caller's array is not changed.
        val probe = raw.copyOf(raw.size).also { it[25] = endpoint.module.toByte() }
        return DExtraPackets.receivedCall(probe, endpoint.module)
    }
}

/*
 * Reflector packets of the three D-STAR protocols: what is built is read back by the same rules
 * the client applies to incoming packets, and malformed or foreign packets are turned away.
 */
package de.calnenia.ptt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DStarPacketsTest {
    /**
     * Callsign N0CALL with terminal ID 'B'. The "N0CALL B / XMBE" results below show this ID
     * padded to eight characters, just as fromStation pads "DL1AB" with 'C' to "DL1AB  C".
     */
    private val id = DStarId.fromStation("N0CALL", 'B')
    /**
     * The nine AMBE bytes are 1 to 9, all distinct, so a copyOfRange of a voice packet shows
     * exactly where they sit: bytes 15 to 23 of the unwrapped packet.
     */
    private val ambe = ByteArray(9) { (it + 1).toByte() }
    /**
     * Takes Ints so that bytes above 0x7F can be written as plain hex. toByte keeps the low eight
     * bits, so 0xC0 is stored as -64.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    /**
     * US-ASCII gives one byte per character, so each text lands on the fixed offsets the receivers
     * read.
     */
    private fun ascii(text: String) = text.toByteArray(Charsets.US_ASCII)

    @Test fun dextraLinkHeaderAndVoice() {
        val xlx = DExtraEndpoint.parse("127.0.0.1", 30001, "XLX271", "B")
        // acknowledgement gets the first ten bytes of our own link packet followed by "ACK" and a
        // zero byte. It returns the text only when those ten bytes match the link for the module
        // it is given. A link built for 'C' therefore yields null on the next line when 'B' is
        // expected.
        assertEquals("ACK", DExtraPackets.acknowledgement(DExtraPackets.link(id, 'B').copyOf(10) + ascii("ACK") + 0, id, 'B'))
        assertNull(DExtraPackets.acknowledgement(DExtraPackets.link(id, 'C').copyOf(10) + ascii("ACK") + 0, id, 'B'))
        // Header for stream 0x1234 toward XLX271. The next line reads eight characters from offset
        // 18 as "XRF271 B", so the header carries the reflector under the XRF prefix, followed by
        // the module.
        val header = DExtraPackets.header(0x1234, id, xlx)
        assertEquals("XRF271 B", String(header, 18, 8))
        // Bytes 54 and 55 hold the CRC over bytes 15 to 53, low byte first. The `and 0xFF` masks
        // undo the sign of Kotlin's Byte before the two halves are combined.
        assertEquals(DprsCodec.crc(header.copyOfRange(15, 54)), (header[54].toInt() and 0xFF) or ((header[55].toInt() and 0xFF) shl 8))
        assertEquals("N0CALL B / XMBE", DExtraPackets.receivedCall(header, 'B'))
        assertNull(DExtraPackets.receivedCall(header, 'C'))
        // Putting '-' at offset 43 of a copy makes receivedCall return null. The header must keep
        // valid characters there to be shown.
        assertNull(DExtraPackets.receivedCall(header.copyOf().also { it[43] = '-'.code.toByte() }, 'B'))
        val voice = DExtraPackets.voice(0x1234, 0, ambe, "Hallo")
        // The voice packet is 27 bytes: 15 leading bytes, the nine AMBE bytes and three slow-data
        // bytes at 24 to 26. Frame 0 carries the fixed bytes checked next, while frame 3 carries
        // the text chunk for that frame.
        assertTrue(DExtraPackets.matches(voice, 27, 0x20))
        assertEquals(0x1234, DExtraPackets.stream(voice))
        assertArrayEquals(bytes(0x55, 0x2D, 0x16), voice.copyOfRange(24, 27))
        assertArrayEquals(DStarSlowText.chunk(3, "Hallo"), DExtraPackets.voice(1, 3, ambe, "Hallo").copyOfRange(24, 27))
        // The end packet is checked at byte 14. For sequence 20 it differs from the DPlus end for
        // sequence 4 checked further down.
        assertEquals(0x54, DExtraPackets.end(1, 20)[14].toInt())
    }

    @Test fun dplusLoginAndFraming() {
        val ref = DExtraEndpoint.parse("127.0.0.1", 20001, "REF001", "C")
        // connect, disconnect and poll are fixed short packets. isConnect must refuse the
        // disconnect packet, although the two have the same purpose field layout.
        assertArrayEquals(bytes(0x05, 0x00, 0x18, 0x00, 0x01), DPlusPackets.connect())
        assertFalse(DPlusPackets.isConnect(DPlusPackets.disconnect()))
        assertArrayEquals(bytes(0x03, 0x60, 0x00), DPlusPackets.poll())
        val login = DPlusPackets.login(id)
        // The login is four leading bytes, the callsign without terminal ID, ten zero bytes and a
        // fixed eight-character tag. That is 4 + 6 + 10 + 8 = 28 bytes, and 28 equals the first
        // byte 0x1C.
        assertArrayEquals(bytes(0x1C, 0xC0, 0x04, 0x00) + ascii("N0CALL") + ByteArray(10) + ascii("DV019999"), login)
        assertEquals("OKRO", DPlusPackets.reply(bytes(0x08, 0xC0, 0x04, 0x00) + ascii("OKRO")))
        // reply returns the four characters after the prefix only when the prefix matches exactly.
        // Changing its last byte to 0x01 gives null.
        assertNull(DPlusPackets.reply(bytes(0x08, 0xC0, 0x04, 0x01) + ascii("OKRW")))
        val header = DPlusPackets.wrap(DExtraPackets.header(7, id, ref))
        // wrap puts two bytes in front of a DExtra packet. For the 27-byte voice packet below, the
        // first byte is 0x1D = 29 = 27 + 2.
        assertArrayEquals(bytes(0x3A, 0x80), header.copyOf(2))
        assertEquals("N0CALL B / XMBE", DPlusPackets.receivedCall(DPlusPackets.unwrap(header)!!, ref))
        // The DPlus receivedCall also takes the endpoint. A header addressed to REF001 is refused
        // when the endpoint is REF002.
        assertNull(DPlusPackets.receivedCall(DPlusPackets.unwrap(header)!!, DExtraEndpoint.parse("127.0.0.1", 20001, "REF002", "C")))
        val voice = DPlusPackets.wrap(DExtraPackets.voice(7, 4, ambe))
        assertArrayEquals(bytes(0x1D, 0x80), voice.copyOf(2))
        assertArrayEquals(ambe, DPlusPackets.unwrap(voice)!!.copyOfRange(15, 24))
        val end = DPlusPackets.end(7, 4)
        assertArrayEquals(bytes(0x20, 0x80), end.copyOf(2))
        // In place of AMBE data the end packet carries nine zero bytes, then six fixed bytes,
        // ending at byte 31 of the wrapped packet.
        assertArrayEquals(ByteArray(9) + bytes(0x55, 0x55, 0x55, 0x55, 0xC8, 0x7A), end.copyOfRange(17, 32))
        assertEquals(0x44, DPlusPackets.unwrap(end)!![14].toInt())
        // unwrap refuses, with null, a packet cut to 30 bytes, a second prefix byte of zero, or
        // 0x10 at wrapped byte 6 (byte 4 once the two-byte prefix is removed).
        assertNull(DPlusPackets.unwrap(voice.copyOf(30)))
        assertNull(DPlusPackets.unwrap(voice.copyOf().also { it[1] = 0 }))
        assertNull(DPlusPackets.unwrap(voice.copyOf().also { it[6] = 0x10 }))
    }

    @Test fun dcsLinkPollAndVoice() {
        val dcs = DExtraEndpoint.parse("127.0.0.1", 30051, "DCS001", "C")
        val link = DcsPackets.link(id, dcs)
        // The link packet is 519 bytes and starts with the callsign zero-padded to eight bytes.
        // Next come our module 'A', the reflector module 'C', a zero byte and the reflector name
        // zero-padded to eight, and then text starting with "<html>". The unlink variant is only
        // 19 bytes.
        assertEquals(519, link.size)
        assertEquals("N0CALL\u0000\u0000AC\u0000DCS001\u0000\u0000<html>", String(link, 0, 25))
        assertTrue(DcsPackets.unlinked(ascii("N0CALL") + bytes(0, 0, 'A'.code, ' '.code, 0) + ascii("DCS001  "), id, dcs))
        assertEquals(19, DcsPackets.link(id, dcs, unlink = true).size)
        // Reply layout: the callsign in bytes 0 to 5, zeros at 6 and 7, our module at 8, the
        // reflector module at 9, then "ACK" and a zero byte.
        val ack = ascii("N0CALL") + bytes(0, 0, 'A'.code, 'C'.code) + ascii("ACK") + 0
        assertEquals("ACK", DcsPackets.acknowledgement(ack, id, dcs))
        // Byte 9 must name the endpoint's module: 'D' instead of 'C' gives null. A NAK reply
        // carries a blank there and is still returned as "NAK".
        assertNull(DcsPackets.acknowledgement(ack.copyOf().also { it[9] = 'D'.code.toByte() }, id, dcs))
        assertEquals("NAK", DcsPackets.acknowledgement(ack.copyOf().also { it[9] = ' '.code.toByte(); it[10] = 'N'.code.toByte(); it[11] = 'A'.code.toByte(); it[12] = 'K'.code.toByte() }, id, dcs))
        // reflectorPoll accepts only a poll naming our own reflector, space-padded to eight
        // characters. The poll naming DCS002 is refused.
        assertTrue(DcsPackets.reflectorPoll(ascii("DCS001  ") + 10, dcs))
        assertFalse(DcsPackets.reflectorPoll(ascii("DCS002  ") + 0, dcs))
        assertTrue(DcsPackets.linkedPoll(ascii("DCS001 C") + 0 + ascii("N0CALL") + bytes(0, 'A'.code) + ByteArray(5), id, dcs))
        val slow = bytes(1, 2, 3)
        // Round trip through receive: stream 0x1234, sequence 5, counter 0x010203, the end flag,
        // and the sender call from the embedded header all come back unchanged.
        val voice = DcsPackets.receive(DcsPackets.voice(0x1234, 5, 0x010203, ambe, slow, id, dcs, "Hallo", end = true), dcs)!!
        assertEquals(listOf(0x1234, 5, 0x010203, true, "N0CALL B / XMBE"), listOf(voice.stream, voice.sequence, voice.counter, voice.end, voice.call))
        assertArrayEquals(ambe + slow, voice.ambe + voice.slow)
        val packet = DcsPackets.voice(0x1234, 5, 1, ambe, slow, id, dcs)
        assertNull(DcsPackets.receive(packet, DExtraEndpoint.parse("127.0.0.1", 30051, "DCS002", "C")))
        // Each copy differs from an accepted packet in one place, and receive returns null for
        // each. The places are bytes 43 and 44 zeroed, byte 45 set to 0x85 or 21, or '-' written
        // into byte 32.
        assertNull(DcsPackets.receive(packet.copyOf().also { it[43] = 0; it[44] = 0 }, dcs))
        assertNull(DcsPackets.receive(packet.copyOf().also { it[45] = 0x85.toByte() }, dcs))
        assertNull(DcsPackets.receive(packet.copyOf().also { it[45] = 21 }, dcs))
        assertNull(DcsPackets.receive(packet.copyOf().also { it[32] = '-'.code.toByte() }, dcs))
    }
}

/*
 * Slow data as it crosses the air: status text in frames 1 to 8 and a D-PRS line in frames 9 to
 * 20 of the same superframes, read back only after the sync frame and from the line's "$$CRC" on.
 */
package de.calnenia.ptt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DStarSlowDataTest {
    private val filler = byteArrayOf(0x16, 0x29, 0xF5.toByte())

    @Test fun textAndPositionShareTheSuperframes() {
        val line = DprsCodec.packet(DStarId("DL1ABC"), AprsFix(48.5, 9.25, 0, 10f, true), 0, "1.9")
        val encoder = DStarSlowEncoder()
        val decoder = DStarSlowDecoder().apply { reset("DL1ABC / XMBE") }
        var info = RxSlowInfo()
        repeat(21 * 4) { decoder.accept(it % 21, encoder.chunk(it % 21, "Gruss aus Stuttgart", "noise$line"))?.let { next -> info = next } }
        assertEquals("Gruss aus Stuttgart", info.text)
        assertEquals(DprsPosition("DL1ABC", 48.5, 9.25, "N0CALL MultiMApp v1.9"), info.position)
    }

    @Test fun decodingStartsAtSyncAndRestartsAfterALostFrame() {
        assertArrayEquals(filler, DStarSlowText.chunk(5, " "))
        assertArrayEquals(filler, DStarSlowText.chunk(9, "Hallo"))
        val frames = List(21) { DStarSlowEncoder().chunk(it, "Hallo", null) }
        val decoder = DStarSlowDecoder().apply { reset("DL1ABC") }
        assertTrue((1..20).all { decoder.accept(it, frames[it]) == null })
        assertNull(decoder.accept(0, filler))
        assertTrue((1..20).all { decoder.accept(it, frames[it]) == null })
        assertTrue((0..20).filter { it != 4 }.all { decoder.accept(it, frames[it]) == null })
        assertEquals("Hallo", (0..20).mapNotNull { decoder.accept(it, frames[it]) }.single().text)
    }
}

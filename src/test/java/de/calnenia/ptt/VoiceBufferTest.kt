/*
 * The receive jitter buffer: frames leave in sequence order across the 20→0 wrap after the start
 * delay, a lost frame leaves once as a gap, late and repeated frames are dropped, and rebuffering
 * pushes playback back by 40 ms steps up to 200 ms.
 */
package de.calnenia.ptt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceBufferTest {
    private fun frame(n: Int) = ByteArray(9) { n.toByte() }
    private fun VoiceBuffer.next(now: Long) = poll(now)?.ambe?.get(0)?.toInt()

    @Test fun framesLeaveInOrderWithGaps() {
        val buffer = VoiceBuffer()
        listOf(19, 20, 1, 0, 3).forEach { buffer.offer(7, it, frame(it), 1_000) }
        assertNull(buffer.poll(1_119))
        val first = buffer.poll(1_120)!!
        assertTrue(first.resetDecoder)
        assertEquals(19, first.ambe!![0].toInt())
        assertEquals(listOf(20, 0, 1), List(3) { buffer.next(1_120) })
        assertNull(buffer.poll(1_120, allowMissing = false))
        val gap = buffer.poll(1_120)!!
        assertNull(gap.ambe)
        assertEquals(3, buffer.next(1_120))
        assertNull(buffer.poll(1_120))
        buffer.offer(7, 20, frame(20), 1_130)
        buffer.offer(7, 4, frame(4), 1_130)
        buffer.offer(7, 4, frame(4), 1_130)
        val stats = buffer.stats()
        assertEquals(listOf(1L, 1L, 1L, 1L), listOf(stats.missing, stats.late, stats.duplicates, stats.queued.toLong()))
    }

    @Test fun rebufferDelaysPlayback() {
        val buffer = VoiceBuffer()
        buffer.offer(7, 0, frame(0), 1_000)
        assertEquals(0, buffer.next(1_120))
        buffer.offer(7, 1, frame(1), 1_140)
        buffer.rebuffer(1_150)
        assertNull(buffer.poll(1_309))
        assertEquals(1, buffer.next(1_310))
        repeat(3) { buffer.rebuffer(1_200) }
        buffer.rebuffer(1_360)
        assertEquals(listOf(200L, 4L), buffer.stats().let { listOf(it.delayMs, it.rebufferings) })
    }
}

/*
 * Reorders incoming voice frames by an unwrapped sequence index and hands them out one per poll,
 * including empty gap frames for slots that never arrived. offer fills the TreeMap and raises
 * highest, poll drains from next upward once startAt has passed, and rebuffer moves startAt later.
 * All public methods synchronize on the instance.
 */
package de.calnenia.ptt

import de.calnenia.ptt.codec.AmbeFormat

import java.util.TreeMap
import kotlin.math.max

/**
 * Jitter buffer for AMBE voice frames. Frames carry a wrapping sequence number
 * (0..20) that is unwrapped into an increasing index; playback starts after a
 * short delay, which grows on each rebuffer up to a fixed limit. A new stream
 * or a long silence resets the buffer.
 */
class VoiceBuffer(private val initialDelayMs: Long = 120L) {
    data class Frame(val ambe: ByteArray?, val resetDecoder: Boolean = false)
    data class Stats(val packets: Long, val missing: Long, val late: Long, val duplicates: Long, val resyncs: Long, val rebufferings: Long, val queued: Int, val delayMs: Long)

    private val frames = TreeMap<Long, ByteArray>()
    private var stream = 0; private var next = 0L; private var highest = 0L
    private var startAt = 0L; private var lastPacket = 0L; private var delayMs = initialDelayMs
    private var reset = true
    private var packets = 0L; private var missing = 0L; private var late = 0L; private var duplicates = 0L; private var resyncs = 0L; private var rebufferings = 0L

    @Synchronized
    fun offer(id: Int, seq: Int, ambe: ByteArray, now: Long) {
        if (id == 0 || seq !in 0..20 || ambe.size != AmbeFormat.BYTES_PER_FRAME) return
        // A different stream id, or more than 600 ms since the last accepted packet, starts over
        // with this frame as next. With lastPacket starting at 0, this also fires on the first
        // packet whenever now exceeds 600.
        if (stream != id || now - lastPacket > 600) {
            frames.clear(); stream = id; next = seq.toLong(); highest = next
            startAt = now + initialDelayMs; delayMs = initialDelayMs; reset = true
        }
        // Unwrap the sequence number relative to the highest frame seen so far.
        val base = highest % 21
        // The delta is folded into -10..10. For example, with highest 20 and seq 1, (1-20+21)%21 =
        // 2 gives absolute 22. Seq 18 gives 19, folded to -2, which gives absolute 18.
        val delta = ((seq - base + 21) % 21).let { if (it > 10) it - 21 else it }
        val absolute = highest + delta
        if (absolute < next) { late++; return }
        if (frames.putIfAbsent(absolute, ambe) != null) { duplicates++; return }
        // After a resync, next sits 6 behind highest, and reset makes the next polled frame
        // request a decoder reset.
        packets++; lastPacket = now; highest = max(highest, absolute)
        // Too far behind: skip ahead and drop the stale frames.
        if (highest - next > 15) { next = highest - 6; frames.headMap(next).clear(); reset = true; resyncs++ }
    }

    @Synchronized
    fun poll(now: Long, allowMissing: Boolean = true): Frame? {
        if (stream == 0 || now < startAt) return null
        if (now - lastPacket > 1000 || (frames.isEmpty() && now - lastPacket > 220)) { clear(); return null }
        // With allowMissing false, the caller waits for the exact frame instead of receiving a
        // null-ambe gap.
        if (next > highest || (!allowMissing && next !in frames)) return null
        // next advances even when the slot is empty, so a lost frame is reported once and never
        // waited for again.
        val ambe = frames.remove(next++)
        if (ambe == null) missing++
        val frame = Frame(ambe, reset); reset = false
        return frame
    }

    @Synchronized
    fun rebuffer(now: Long) {
        if (stream == 0 || now - lastPacket >= 220) return
        // Each rebuffer adds 40 ms up to 200, so the delay goes 120, 160, 200, 200.
        delayMs = (delayMs + 40).coerceAtMost(200)
        startAt = now + delayMs
        rebufferings++
    }

    @Synchronized
    fun stats() = Stats(packets, missing, late, duplicates, resyncs, rebufferings, frames.size, delayMs)

    @Synchronized
    fun clear() { frames.clear(); stream = 0; reset = true }
}

/*
 * FIFO of PCM frames between SpeakerMonitor.offer and a non-blocking AudioTrack write. drain writes
 * from the oldest frame until the writer takes nothing more; a negative result throws. More than
 * one second of backlog means the speaker cannot keep up, which throws too. After close everything
 * is dropped.
 */
package de.calnenia.ptt

/** Bounded queue of 8 kHz PCM frames waiting for the speaker. */
internal class PcmMonitorBuffer {
    private val frames = ArrayDeque<ShortArray>()
    private var offset = 0
    private var queued = 0
    private var closed = false

    fun offer(frame: ShortArray) {
        if (closed) return
        check(queued + frame.size <= LIMIT) { Language.speakerCannotKeepUpMessage() }
        frames.addLast(frame.copyOf()); queued += frame.size
    }

    fun drain(write: (ShortArray, Int, Int) -> Int) {
        while (!closed) {
            val head = frames.firstOrNull() ?: return
            val count = write(head, offset, head.size - offset)
            check(count >= 0) { Language.audioTrackWriteError() + count }
            if (count == 0) return
            offset += count; queued -= count
            if (offset == head.size) { frames.removeFirst(); offset = 0 }
        }
    }

    fun close() { closed = true; frames.clear(); offset = 0; queued = 0 }

    private companion object { const val LIMIT = 8_000 }
}

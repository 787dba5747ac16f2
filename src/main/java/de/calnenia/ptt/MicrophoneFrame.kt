/*
 * Assembles one full audio frame from a reader that may return fewer samples than asked, looping
 * until the array is full; negative or oversized counts throw IllegalStateException.
 */
package de.calnenia.ptt

object MicrophoneFrame {
    // Fills frame completely via read while active() holds; false on end of input or deactivation.
    fun read(frame: ShortArray, active: () -> Boolean, read: (ShortArray, Int, Int) -> Int): Boolean {
        var offset = 0
        while (offset < frame.size && active()) {
            val count = read(frame, offset, frame.size - offset); check(count >= 0)
            if (count == 0) return false
            check(count <= frame.size - offset)
            offset += count
        }
        return offset == frame.size && active()
    }
}

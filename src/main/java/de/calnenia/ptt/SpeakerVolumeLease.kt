/*
 * Raises a volume to its maximum, keeps the first saved level across repeated calls, and restores
 * it only if the volume was left unchanged.
 */
package de.calnenia.ptt

internal class SpeakerVolumeLease {
    private var original: Int? = null
    private var target: Int? = null

    @Synchronized
    fun maximize(current: Int, maximum: Int, set: (Int) -> Unit) {
        require(maximum >= 0)
        if (original == null) {
            original = current
        }
        if (current != maximum) {
            set(maximum)
        }
        target = maximum
    }

    @Synchronized
    fun restore(current: Int, maximum: Int, set: (Int) -> Unit) {
        val volume = original
        // Saved 5, target 15: current 15 restores 5; current 10 means it was changed, so nothing
        // is set.
        if (volume != null && target == current) {
            set(volume.coerceIn(0, maximum))
        }
        original = null
        target = null
    }
}

/*
 * Selects the first built-in-speaker sink, and permits playback only with focus and an actual
 * built-in-speaker route.
 */
package de.calnenia.ptt

internal object SpeakerOutputPolicy {
    data class Sink(val id: Int, val type: Int)

    const val BUILTIN_SPEAKER = 2

    fun choose(sinks: List<Sink>): Int? = sinks.firstOrNull { it.type == BUILTIN_SPEAKER }?.id

    fun canPlay(actualType: Int?, focusAllowed: Boolean): Boolean =
        focusAllowed && actualType == BUILTIN_SPEAKER
}

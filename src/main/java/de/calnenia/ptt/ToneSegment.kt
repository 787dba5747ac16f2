/*
 * Holds one tone step: a frequency and its duration in milliseconds.
 */
package de.calnenia.ptt

data class ToneSegment(
    val frequency: Int,
    val milliseconds: Int,
)

/*
 * Lists the transmittable signals; each title is the text shown for it.
 */
package de.calnenia.ptt

/** Signals that can be transmitted, with their display titles. */
enum class TransmitSignal(val title: String) {
    ZVEI_61116("ALARM"),
    MORSE_73("73"),
}

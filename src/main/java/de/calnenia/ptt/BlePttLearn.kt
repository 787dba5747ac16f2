/*
 * Marks complete once a press is followed by a release; a new press clears it.
 */
package de.calnenia.ptt

internal class BlePttLearn {
    private var sawDown = false
    var complete = false
        private set

    fun input(down: Boolean) {
        if (down) {
            sawDown = true
            complete = false
        } else if (sawDown) {
            complete = true
            sawDown = false
        }
    }
}

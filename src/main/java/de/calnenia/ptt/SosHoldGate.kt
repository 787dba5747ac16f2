/*
 * Reports when a hold begun with start() has lasted 3000 ms. poll returns true once and then
 * resets, so another true needs a new start().
 */
package de.calnenia.ptt

class SosHoldGate {
    private var since: Long? = null

    fun start(now: Long) {
        since = now
    }

    fun cancel() {
        since = null
    }

    fun poll(now: Long): Boolean {
        // With no hold pending, poll is false.
        val start = since ?: return false
        // A poll earlier than the start time clears the gate.
        if (now < start) {
            cancel()
            return false
        }
        if (now - start < 3000) return false
        cancel()
        return true
    }
}

/*
 * Turns button press and release reports into START and STOP actions, so each press starts at most
 * one transmission. input, cancel, observe and tick share the down, blocked and owned flags; STOP
 * is returned only while this gate owns the transmission.
 */
package de.calnenia.ptt

internal class BlePttGate {
    enum class Action { NONE, START, STOP }

    private var down = false
    private var blocked = false
    var owned = false
        private set
    private var started = 0L

    fun input(pressed: Boolean, allowed: Boolean, now: Long): Action {
        if (!pressed) {
            down = false; blocked = false
            val wasOwned = owned
            owned = false
            return if (wasOwned) Action.STOP else Action.NONE
        }
        // Repeated pressed reports while held, or a press blocked by cancel, start nothing until a
        // release clears both flags.
        if (down || blocked) return Action.NONE
        down = true
        // A refused press still sets down, so it cannot start later without a release.
        if (!allowed) return Action.NONE
        owned = true
        started = now
        return Action.START
    }

    fun cancel(): Action {
        val wasOwned = owned
        // A button still held down stays ignored until it is released.
        blocked = blocked || down
        owned = false
        return if (wasOwned) Action.STOP else Action.NONE
    }

    fun reset(): Action {
        val action = cancel()
        down = false; blocked = false
        return action
    }

    fun observe(transmitting: Boolean, linked: Boolean): Action {
        if (!owned) return Action.NONE
        // Ownership is dropped here, but STOP is not returned.
        if (!transmitting) { cancel(); return Action.NONE }
        if (!linked) return cancel()
        return Action.NONE
    }

    // Transmissions started by the button end after 60 seconds.
    fun tick(now: Long): Action =
        if (owned && now - started >= 60_000L) cancel() else Action.NONE
}

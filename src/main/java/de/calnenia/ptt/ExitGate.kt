package de.calnenia.ptt

/**
 * Shutdown barrier: completes once exit has begun, the gate is armed and every started
 * worker has stopped, or when the timeout fires first. Completes at most once.
 */
class ExitGate {
    /**
     * A set of names, so a worker started twice under one name is cleared by a single stopped
     * call.
     */
    private val active = linkedSetOf<String>()
    var exiting = false
        private set
    private var armed = false
    private var completed = false

    fun started(name: String) { active += name }
    /**
     * Returns true only on the first call, so the caller runs its exit steps once.
     */
    fun begin(): Boolean {
        if (exiting) return false
        exiting = true
        return true
    }
    /**
     * Until arm, stopped calls can never complete the gate. arm then re-checks whether all workers
     * are already gone.
     */
    fun arm(): Boolean {
        armed = true
        return ready()
    }
    fun stopped(name: String): Boolean {
        active -= name
        return ready()
    }
    /**
     * A timeout before begin is ignored. After completion through ready, later timeouts return
     * false.
     */
    fun timeout(): Boolean {
        if (!exiting || completed) return false
        completed = true
        return true
    }

    private fun ready(): Boolean {
        if (!exiting || !armed || active.isNotEmpty() || completed) return false
        completed = true
        return true
    }
}

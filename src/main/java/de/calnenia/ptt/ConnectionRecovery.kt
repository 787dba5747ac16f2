/*
 * Manages reconnection around a single connection. Every restart bumps a generation token, cancels
 * the pending open and closes the link. It then schedules an open tagged with that token. `linked`
 * and `failed` ignore stale tokens, and failures back off up to 30 s.
 */
package de.calnenia.ptt

/**
 * `schedule` runs a callback after a delay and returns a function that cancels it.
 */
internal class ConnectionRecovery<N>(
    private val schedule: (Long, () -> Unit) -> (() -> Unit),
    private val close: () -> Unit,
    private val open: (N, Int) -> Unit,
    private val waiting: (String) -> Unit
) {
    private var network: N? = null
    private var wanted = false
    private var generation = 0
    private var failures = 0
    private var cancel: (() -> Unit)? = null

    fun start() {
        wanted = true
        failures = 0
        restart(0)
    }

    fun stop() {
        wanted = false
        generation++
        cancel?.invoke()
        cancel = null
        close()
    }

    fun networkChanged(next: N?, changedRoute: Boolean = false) {
        // An unchanged network is ignored unless its route changed.
        if (network == next && !changedRoute) return
        network = next
        if (!wanted) return
        failures = 0
        restart(300)
    }

    fun linked(token: Int) {
        if (wanted && token == generation) failures = 0
    }

    fun failed(token: Int, message: String, retryable: Boolean, rejected: Boolean = false) {
        if (!wanted || token != generation) return
        val delayed = longArrayOf(1_000, 2_000, 4_000, 8_000, 16_000, 30_000)[failures.coerceAtMost(5)]
        // Rejected or non-retryable failures wait at least 5 s. With failures=0, that gives
        // max(1000, 5000)=5000; with failures=3 and a retryable failure, it gives 8000.
        val delay = maxOf(delayed, if (!rejected && retryable) 0L else 5_000L)
        failures++
        val seconds = delay / 1_000
        restart(delay, "$message${Language.newAttemptInSuffix()}$seconds s …")
    }

    private fun restart(delay: Long, message: String = Language.networkChangedMessage()) {
        generation++
        val token = generation
        cancel?.invoke()
        cancel = null
        close()
        val currentNetwork = network
        // Without a network nothing is scheduled, and a later `networkChanged` restarts the
        // connection.
        if (currentNetwork == null) {
            waiting(Language.waitingForInternetMessage())
            return
        }
        waiting(if (delay == 0L) "Verbindungsaufbau …" else message)
        // Only opens if no newer restart or network change happened in the meantime.
        cancel = schedule(delay) {
            cancel = null
            if (wanted && generation == token && network == currentNetwork) open(currentNetwork, token)
        }
    }
}

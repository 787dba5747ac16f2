/*
 * Reconnection around the reflector link: it waits for a network, opens on it, ignores stale
 * tokens, and backs off 1, 2, 4, 8, 16 and then 30 s, at least 5 s after a refusal.
 */
package de.calnenia.ptt

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Drives ConnectionRecovery with recording fakes instead of timers. Scheduled actions collect in
 * pending and run only when runPending is called, so each test steps the retry logic by hand. The
 * tests then read the delays, opened tokens, statuses and close calls.
 */
class ConnectionRecoveryTest {
    private val delays = mutableListOf<Long>()
    private val pending = mutableListOf<() -> Unit>()
    private val statuses = mutableListOf<String>()
    private val opened = mutableListOf<Pair<String, Int>>()
    private var closes = 0
    private val recovery = ConnectionRecovery<String>({ delay, action -> delays += delay; pending += action; {} }, { closes++ }, { network, token -> opened += network to token }, { statuses += it })

    /**
     * Copies and clears the list before running it, so any action these ones schedule waits for
     * the next call.
     */
    private fun runPending() = pending.toList().also { pending.clear() }.forEach { it() }

    @Test fun waitsForNetworkAndOpensOnTheCurrentOne() {
        recovery.start()
        assertEquals(listOf(Language.waitingForInternetMessage()), statuses)
        recovery.networkChanged("wifi")
        assertEquals(listOf(300L), delays)
        assertEquals(Language.networkChangedMessage(), statuses.last())
        runPending()
        assertEquals("wifi", opened.single().first)
        // Repeating the same network schedules nothing, and after the route change and the loss of
        // the network, runPending opens no second connection.
        recovery.networkChanged("wifi")
        assertEquals(1, delays.size)
        recovery.networkChanged("wifi", changedRoute = true)
        recovery.networkChanged(null)
        assertEquals(Language.waitingForInternetMessage(), statuses.last())
        runPending()
        assertEquals(1, opened.size)
        recovery.stop()
        assertEquals(5, closes)
    }

    @Test fun failuresBackOff() {
        recovery.networkChanged("wifi")
        recovery.start()
        runPending()
        val backOff = List(7) { recovery.failed(opened.last().second, "Timeout", retryable = true); runPending(); delays.last() }
        assertEquals(listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 30_000, 30_000), backOff)
        assertEquals("Timeout${Language.newAttemptInSuffix()}30 s …", statuses.last())
        // This failure carries the first, stale token and is ignored. After linked, the refusal
        // and the rejection each wait 5 s, yet the sequence still stands at 1 and 2 s, so the next
        // timeout waits 4 s.
        recovery.failed(opened.first().second, "stale", retryable = true)
        recovery.linked(opened.last().second)
        recovery.failed(opened.last().second, "Refused", retryable = false)
        runPending()
        recovery.failed(opened.last().second, "Busy", retryable = true, rejected = true)
        runPending()
        recovery.failed(opened.last().second, "Timeout", retryable = true)
        assertEquals(listOf(5_000L, 5_000, 4_000), delays.takeLast(3))
        recovery.stop()
        // One first open plus 7 back-offs plus 3 more gives 11 delays and 10 opens; neither the
        // retry scheduled before stop nor this late failure opens anything.
        recovery.failed(opened.last().second, "late", retryable = true)
        runPending()
        assertEquals(listOf(11, 10), listOf(delays.size, opened.size))
    }
}

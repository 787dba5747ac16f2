/*
 * Runs a finish callback when the exit gate allows it: after cleanup through arm(), on a worker's
 * stopped(), or when the one-second main-thread deadline reports timeout(). complete() clears the
 * callback before invoking it, so it runs at most once.
 */
package de.calnenia.ptt

import android.os.Handler
import android.os.Looper

/** Coordinates app exit: waits for registered workers to stop, bounded by a timeout. */
object AppShutdown {
    private val gate = ExitGate()
    private val main = Handler(Looper.getMainLooper())
    private val deadline = Runnable { if (gate.timeout()) complete() }
    private var completion: (() -> Unit)? = null
    val exiting: Boolean get() = gate.exiting

    fun started(name: String) {
        gate.started(name)
    }

    fun stopped(name: String) {
        if (gate.stopped(name)) complete()
    }

    fun begin(cleanup: () -> Unit, finished: () -> Unit) {
        if (!gate.begin()) return
        completion = finished
        // Fallback: finish after one second if the workers have not all stopped.
        main.postDelayed(deadline, 1000L)
        try {
            cleanup()
        } finally {
            // This runs in finally, so even a cleanup that throws still arms the gate and can
            // complete.
            if (gate.arm()) complete()
        }
    }

    private fun complete() {
        main.removeCallbacks(deadline)
        val callback = completion
        completion = null
        callback?.invoke()
    }
}

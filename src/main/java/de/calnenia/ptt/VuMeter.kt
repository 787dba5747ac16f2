/*
 * Turns amplitude samples into bar counts. db converts linear amplitude to dBFS, update smooths it
 * into an envelope and a held peak, and bars scales both onto 0..15. An inactive call or a new
 * sourceId restarts both at the floor.
 */
package de.calnenia.ptt

import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.max

/**
 * dBFS level meter with an immediate attack, a fixed dB-per-second release and
 * a peak hold that starts decaying after [PEAK_HOLD_MS]. Levels from
 * [FLOOR_DB] to 0 dBFS map onto 15 bars.
 */
class VuMeter {
    companion object {
        const val FLOOR_DB = -54.0
        const val RELEASE_DB_PER_SECOND = 18.0
        const val PEAK_HOLD_MS = 500L
        fun db(amplitude: Double): Double {
            if (!amplitude.isFinite() || amplitude <= 0.0) return FLOOR_DB
            return (20.0 * log10(amplitude.coerceAtMost(1.0))).coerceIn(FLOOR_DB, 0.0)
        }
        /**
         * Each bar covers 3.6 dB; for example, -20 dB gives ceil(34/54*15) = ceil(9.44) = 10.
         */
        fun bars(db: Double): Int = if (db <= FLOOR_DB) 0 else ceil((db - FLOOR_DB) / (0.0 - FLOOR_DB) * 15.0).toInt().coerceIn(0, 15)
    }

    data class Reading(val bars: Int, val peakBars: Int, val dbFs: Double)

    private var envelope = FLOOR_DB
    private var held = FLOOR_DB
    private var holdUntil = 0L
    private var lastUpdate = 0L
    private var source = -1

    fun update(amplitude: Double, now: Long, active: Boolean, sourceId: Int): Reading {
        if (!active || sourceId != source) {
            envelope = FLOOR_DB; held = FLOOR_DB; holdUntil = 0L; lastUpdate = now; source = sourceId
            if (!active) return Reading(0, 0, FLOOR_DB)
        }
        // Capping elapsed at 2 s limits one release step to 36 dB.
        val elapsed = (now - lastUpdate).coerceIn(0, 2_000) / 1_000.0; lastUpdate = now
        val input = db(amplitude)
        envelope = if (input >= envelope) input else max(input, envelope - RELEASE_DB_PER_SECOND * elapsed)
        // After the 500 ms hold, the peak falls at 24 dB/s, faster than the envelope's 18, but
        // never below the envelope.
        if (envelope >= held) { held = envelope; holdUntil = now + PEAK_HOLD_MS } else if (now > holdUntil) held = max(envelope, held - elapsed * 24.0)
        return Reading(bars(envelope), bars(held), envelope)
    }
}

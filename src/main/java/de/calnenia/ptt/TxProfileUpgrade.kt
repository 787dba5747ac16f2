/*
 * Computes, without side effects, the tone a saved profile maps to and whether it must be stored
 * again.
 */
package de.calnenia.ptt

import kotlin.ranges.coerceIn

/**
 * Migrates an older saved transmission profile to schema 6.
 *
 * Rules:
 * - A missing ToneSettings means the TRANSMIT default.
 * - Profiles older than schema 6 get their mid and treble steps raised by
 *   one (by two below schema 5), clamped to 0…4.
 * - A current-schema profile is kept as it is and nothing is written.
 */
object TxProfileUpgrade {
    const val SCHEMA = 6

    data class Plan(
        val tone: ToneSettings,
        /** Whether the result must be written. */
        val write: Boolean,
        /** Whether raising mids or treble had to clamp. */
        val clamped: Boolean = false,
    )

    fun plan(schema: Int, saved: ToneSettings?): Plan = when {
        /**
         * Schemas newer than SCHEMA also land here and keep their tone unchanged.
         */
        schema >= SCHEMA -> Plan(saved ?: ToneSettings.TRANSMIT, write = false)
        saved == null -> Plan(ToneSettings.TRANSMIT, write = true)
        else -> {
            val offset = if (schema < 5) 2 else 1
            val mids = saved.mids + offset
            val treble = saved.treble + offset
            // Bass stays as saved; clamped reports only overflow above 4, so e.g. schema 4 with
            // mids 3 yields mids 4 and clamped true, while negative values are raised to 0 without
            // being flagged.
            Plan(
                ToneSettings(saved.bass,
                    mids.coerceIn(0, 4), treble.coerceIn(0, 4)),
                write = true,
                clamped = mids > 4 || treble > 4,
            )
        }
    }
}

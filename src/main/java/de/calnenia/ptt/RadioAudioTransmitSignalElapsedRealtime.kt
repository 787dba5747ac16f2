/*
 * Exposes SystemClock.elapsedRealtime as a no-argument function returning the milliseconds since
 * boot on every invoke.
 */
package de.calnenia.ptt

import android.os.SystemClock

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal object RadioAudioTransmitSignalElapsedRealtime : FunctionReferenceImpl(
    0,
    SystemClock::class.java,
    "elapsedRealtime",
    "elapsedRealtime()J",
    0,
), Function0<Long> {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}

/*
 * Exposes SystemClock.sleep as a Long-to-Unit function that blocks the calling thread for the
 * given milliseconds.
 */
package de.calnenia.ptt

import android.os.SystemClock

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal object RadioAudioStopTransmitSleep : FunctionReferenceImpl(1, SystemClock::class.java, "sleep", "sleep(J)V", 0),
    Function1<Long, Unit> {
    override fun invoke(p1: Long) {
        SystemClock.sleep(p1)
    }
}

/*
 * Exposes SystemClock.sleep as a Long-to-Unit function that blocks for the given milliseconds.
 */
package de.calnenia.ptt

import android.os.SystemClock

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal object RadioAudioPlaySleep : FunctionReferenceImpl(1, SystemClock::class.java, "sleep", "sleep(J)V", 0),
    Function1<Long, Unit> {
    override fun invoke(p1: Long) {
        SystemClock.sleep(p1)
    }
}

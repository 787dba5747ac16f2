/*
 * Exposes an AtomicBoolean's get as a no-argument Boolean function, so each invoke reads the
 * flag's current value.
 */
package de.calnenia.ptt

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RadioAudioPlayGet(
    receiver: AtomicBoolean,
) : FunctionReferenceImpl(
    0,
    receiver,
    AtomicBoolean::class.java,
    "get",
    "get()Z",
    0,
), Function0<Boolean> {
    override fun invoke(): Boolean = (receiver as AtomicBoolean).get()
}

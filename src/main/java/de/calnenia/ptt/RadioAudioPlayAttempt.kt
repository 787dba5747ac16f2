/*
 * Binds a RadioAudio instance as a function taking a no-argument callback and passing it to
 * playAttempt, keeping the name and signature of that reference.
 */
package de.calnenia.ptt

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RadioAudioPlayAttempt(
    receiver: RadioAudio,
) : FunctionReferenceImpl(
    1,
    receiver,
    RadioAudio::class.java,
    "playAttempt",
    "playAttempt(Lkotlin/jvm/functions/Function0;)V",
    0,
), Function1<Function0<Unit>, Unit> {
    override fun invoke(p1: Function0<Unit>) {
        (receiver as RadioAudio).playAttempt(p1)
    }
}

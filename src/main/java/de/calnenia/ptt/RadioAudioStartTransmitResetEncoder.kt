/*
 * Wraps a NativeAmbeCodec as a no-argument function whose invoke calls resetEncoder on it,
 * recording that method's name and signature as a function reference.
 */
package de.calnenia.ptt

import de.calnenia.ptt.codec.NativeAmbeCodec

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RadioAudioStartTransmitResetEncoder(
    receiver: NativeAmbeCodec,
) : FunctionReferenceImpl(
    0,
    receiver,
    NativeAmbeCodec::class.java,
    "resetEncoder",
    "resetEncoder()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as NativeAmbeCodec).resetEncoder()
    }
}

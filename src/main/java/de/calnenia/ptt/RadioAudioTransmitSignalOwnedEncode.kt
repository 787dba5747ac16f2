/*
 * Wraps a NativeAmbeCodec as a one-argument function that hands a ShortArray to its encode and
 * returns the ByteArray it produces.
 */
package de.calnenia.ptt

import de.calnenia.ptt.codec.NativeAmbeCodec

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RadioAudioTransmitSignalOwnedEncode(
    receiver: NativeAmbeCodec,
) : FunctionReferenceImpl(
    1,
    receiver,
    NativeAmbeCodec::class.java,
    "encode",
    "encode([S)[B",
    0,
), Function1<ShortArray, ByteArray> {
    override fun invoke(p1: ShortArray): ByteArray = (receiver as NativeAmbeCodec).encode(p1)
}

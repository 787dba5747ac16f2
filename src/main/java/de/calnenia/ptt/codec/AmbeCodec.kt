/*
 * Contract for AMBE codecs, where close does nothing unless an implementation overrides it.
 */
package de.calnenia.ptt.codec

interface AmbeCodec : AutoCloseable {
    val isAvailable: Boolean
    override fun close() {}
    fun encode(pcm: ShortArray): ByteArray
    fun decode(ambe: ByteArray): ShortArray
}

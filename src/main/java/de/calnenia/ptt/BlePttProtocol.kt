/*
 * Holds service and characteristic UUIDs and decodes one-byte state payloads; any other length
 * gives null.
 */
package de.calnenia.ptt

internal object BlePttProtocol {
    const val SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb"
    const val STATE = "0000ffe1-0000-1000-8000-00805f9b34fb"

    // A single byte: 0 means released, 1 means pressed; anything else is ignored.
    fun pressed(bytes: ByteArray): Boolean? {
        if (bytes.size != 1) return null
        // Masks so the byte is read unsigned.
        val byte = bytes[0].toInt() and 0xff
        return when (byte) { 0x00 -> false; 0x01 -> true; else -> null }
    }
}

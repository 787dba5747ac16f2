/*
 * Builds the APRS status text naming the reflector and module the station listens on.
 */
package de.calnenia.ptt

import java.io.IOException

object M17Aprs {
    const val positionComment = "N0CALL M17 App"

    @Throws(IOException::class)
    fun status(reflector: String, module: Int): String {
        require(module in 0..25)
        // Printable ASCII only, at most 20 characters.
        val cleanReflector = reflector.filter { it in ' '..'~' }.trim().take(20).ifBlank { "M17" }
        // Module 0..25 maps to A..Z, e.g. 2 gives C.
        return "QRV: $cleanReflector ${('A' + module)}"
    }
}

/*
 * Builds the APRS-IS login line and the status and position packets, and checks login responses.
 * All packets share the header and CRLF ending that AprsClient.send() requires.
 */
package de.calnenia.ptt

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Encodes APRS-IS login, status and position packets and checks login responses. */
object AprsCodec {
    const val HOST = "euro.aprs2.net"
    const val PORT = 14580
    /**
     * Keeps the text before the first hyphen and requires dotted digits, e.g. "1.4.2-beta" gives
     * "1.4.2"; any other form throws.
     */
    fun version(value: String): String = value.substringBefore('-').also {
        require(Regex("[0-9]+(?:\\.[0-9]+)*").matches(it))
    }

    fun login(config: AprsConfig, appVersion: String): String =
        "user ${config.callsign} pass ${config.passcode} vers N0CALLXMBE ${version(appVersion)}\r\n"

    /**
     * The pattern needs whitespace before "verified" and then a comma, whitespace or the end, so
     * "unverified" fails; the callsign in the line must also match, ignoring case.
     */
    fun verified(line: String, call: String): Boolean {
        val match = Regex(
            "^#\\s*logresp\\s+(\\S+)\\s+verified(?:[,\\s]|$)",
            RegexOption.IGNORE_CASE,
        ).find(line) ?: return false
        return match.groupValues[1].equals(call, ignoreCase = true)
    }

    /** Status text naming the linked endpoint, or the unlinked message. */
    fun stationStatus(linked: Boolean, endpointName: String): String {
        require(DExtraEndpoint.validName(endpointName))
        return if (linked) Language.qrvOnPrefix() + endpointName else Language.qrtNoDstarServerMessage()
    }

    /** APRS status (>) packet with printable ASCII text of 1 to 62 characters. */
    fun statusPacket(config: AprsConfig, text: String): String {
        require(text.length in 1..62 && text.all { it.code in 32..126 })
        return "${config.callsign}>APRS,TCPIP*:>$text\r\n"
    }

    /**
     * Rounds to hundredths of a minute and carries into degrees. For example, latitude 48.5 scales
     * to 291000, giving 48 degrees, 3000 and "4830.00N"; longitude -9.25 gives "00915.00W".
     */
    fun coordinate(value: Double, latitude: Boolean): String {
        val scaled = (abs(value) * 6000.0).roundToInt()
        val degrees = scaled / 6000
        val minutes = scaled % 6000
        val hemisphere = if (latitude) if (value < 0) 'S' else 'N' else if (value < 0) 'W' else 'E'
        return if (latitude) String.format(Locale.US, "%02d%02d.%02d%c", degrees, minutes / 100, minutes % 100, hemisphere)
        else String.format(Locale.US, "%03d%02d.%02d%c", degrees, minutes / 100, minutes % 100, hemisphere)
    }

    /**
     * Checks the fix again; '/' and '[' are the APRS symbol table and the symbol code.
     */
    fun packet(config: AprsConfig, fix: AprsFix, now: Long, appVersion: String): String {
        require(fix.usable(now)) { Language.noRecentAccuratePositionMessage() }
        return config.callsign + ">APRS,TCPIP*:!" + coordinate(fix.latitude, true) + "/" +
            coordinate(fix.longitude, false) + "[N0CALL MultiMApp v${version(appVersion)}\r\n"
    }
}

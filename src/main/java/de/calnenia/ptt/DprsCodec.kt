/*
 * Builds and parses D-PRS position lines. Each line is an APRS-style position report prefixed with
 * "$$CRC", four hex digits of a checksum over the body, and a comma. packet encodes the own fix
 * with AprsCodec. parse checks length, characters, checksum, header, caller and coordinates, and
 * any failed require or error inside runCatching turns into a null result.
 */
package de.calnenia.ptt

import java.util.Locale

internal object DprsCodec {
    /**
     * Each byte is xored into the low bits and shifted right eight times, with 0x8408 xored in
     * whenever a one bit drops out. The final value is inverted.
     */
    fun crc(bytes: ByteArray): Int {
        var crc = 0xFFFF
        bytes.forEach { byte ->
            crc = crc xor (byte.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1
            }
        }
        return crc xor 0xFFFF
    }

    fun packet(id: DStarId, fix: AprsFix, now: Long, version: String): String {
        require(fix.usable(now))
        val body = buildString {
            append("${id.callsign}>APZXYZ,DSTAR*:!")
            append(AprsCodec.coordinate(fix.latitude, true))
            append('/')
            append(AprsCodec.coordinate(fix.longitude, false))
            append("[N0CALL MultiMApp v${AprsCodec.version(version)}\r")
        }
        val ascii = body.toByteArray(Charsets.US_ASCII)
        // Gives "$$CRC" plus four uppercase hex digits, a comma and the body. The body's closing
        // carriage return is part of the checksum.
        return "\$\$CRC${"%04X,".format(Locale.US, crc(ascii))}$body"
    }

    fun parse(line: String, voiceCall: String): DprsPosition? = runCatching {
        // Lines outside 35..256 characters, lines without a closing carriage return and lines with
        // non-printable characters are rejected before any other parsing.
        require(line.length in 35..256 && line.endsWith('\r'))
        require(line.dropLast(1).all { it in ' '..'~' })
        // Characters 5 to 8 hold the hex checksum and index 9 the comma, so the body starts at
        // index 10.
        require(line.startsWith("\$\$CRC") && line[9] == ',')
        val body = line.substring(10)
        val crc = line.substring(5, 9).toInt(16)
        require(crc == crc(body.toByteArray(Charsets.US_ASCII)))
        val header = Regex("""^([A-Z0-9]{3,8}(?:-[A-Z0-9]{1,2})?)>([A-Z0-9]{1,6}),DSTAR\*:(.*)\r$""")
            .matchEntire(body) ?: error("header")
        val source = header.groupValues[1]
        val voice = voiceCall.substringBefore(" / ").trim()
        val sourceCall = source.substringBefore('-')
        // The source call without SSID must match the voice caller, either as its first seven
        // characters trimmed or with all spaces removed. For example, voice "AB1CD   / X" gives
        // "AB1CD", which matches source "AB1CD-9".
        require(sourceCall == voice.take(7).trim() || sourceCall == voice.replace(" ", ""))
        val info = header.groupValues[3]
        val payload = when {
            // A plain position follows '!'. A timestamped one follows '/', and its six digits plus
            // z, h or / are skipped.
            info.startsWith('!') -> info.drop(1)
            info.startsWith('/') && info.length >= 8 &&
                Regex("""[0-9]{6}[zh/]""").matches(info.substring(1, 8)) -> info.drop(8)
            else -> error("position")
        }
        val position = Regex("""^([0-9]{2})([0-9]{2}\.[0-9]{2})([NS])([/\\A-Z0-9])([0-9]{3})([0-9]{2}\.[0-9]{2})([EW])([!-~])(.*)$""")
            .matchEntire(payload) ?: error("coordinates")
        val latMin = position.groupValues[2].toDouble()
        val lonMin = position.groupValues[6].toDouble()
        // Minutes must be below 60 and degrees at most 90 or 180. For example, "4903.50N" gives 49
        // + 3.5 / 60 ≈ 49.0583.
        require(latMin < 60 && lonMin < 60)
        var latitude = position.groupValues[1].toInt() + latMin / 60
        var longitude = position.groupValues[5].toInt() + lonMin / 60
        require(latitude <= 90 && longitude <= 180)
        if (position.groupValues[3] == "S") latitude = -latitude
        if (position.groupValues[7] == "W") longitude = -longitude
        // The text after the symbol becomes the comment, trimmed and cut to 120 characters.
        DprsPosition(source, latitude, longitude, position.groupValues[9].trim().take(120))
    }.getOrNull()
}

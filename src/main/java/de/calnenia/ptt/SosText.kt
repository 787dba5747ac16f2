/*
 * Builds the German SOS announcement: the callsign spoken with the NATO alphabet and digit words,
 * and the position as whole degrees plus five decimals read digit by digit with a direction.
 * `message` puts the callsign in twice around the location or a fallback phrase.
 */
package de.calnenia.ptt

import java.util.Locale
import kotlin.math.abs

/** German spoken SOS text: callsign in the NATO alphabet, position digit by digit | Deutscher gesprochener SOS-Text: Rufzeichen im NATO-Alphabet, Position Ziffer für Ziffer */
object SosText {
    /**
     * The index equals the digit value; entry 5 comes from `Language.spokenFive()`.
     */
    private val digits = listOf("null", "eins", "zwei", "drei", "vier", Language.spokenFive(), "sechs", "sieben", "acht", "neun")
    private val alphabet = listOf("Alfa", "Bravo", "Charlie", "Delta", "Echo", "Foxtrott", "Golf", "Hotel", "India", "Juliett", "Kilo", "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango", "Uniform", "Victor", "Whiskey", "X-Ray", "Yankee", "Zulu")

    /**
     * Characters outside A–Z, 0–9 and '/' map to "" and are filtered out, so "DG7 x" becomes
     * "Delta. Golf. sieben".
     */
    fun callsign(id: DStarId): String = id.callsign.mapIndexed { _, character -> when (character) { in 'A'..'Z' -> alphabet[character - 'A']; in '0'..'9' -> digits[character - '0']; '/' -> Language.spokenSlash(); else -> "" } }.filter(String::isNotEmpty).joinToString(". ")

    private fun coordinate(value: Double, latitude: Boolean): String {
        // Always five decimals with a dot: -12.345678 formats to "12.34568", giving "12 Komma
        // drei. vier. fünf..." and a direction taken from the sign.
        val parts = String.format(Locale.US, "%.5f", abs(value)).split('.')
        val direction = if (latitude) if (value < 0) Language.southLabel() else Language.northLabel() else if (value < 0) "West" else Language.eastLabel()
        return parts[0].toInt().toString() + " Komma " + parts[1].map { digits[it - '0'] }.joinToString(". ") + " Grad $direction."
    }

    fun message(id: DStarId, fix: AprsFix?, now: Long): String {
        // A null fix, or one that fails `usable(now)`, uses the `Language.gpsPositionUnavailableMessage()` phrase instead
        // of coordinates.
        val location = if (fix == null || !fix.usable(now)) Language.gpsPositionUnavailableMessage() else Language.myGpsPositionPrefix() + coordinate(fix.latitude, true) + " " + coordinate(fix.longitude, false)
        return Language.sosThisIsPrefix() + callsign(id) + Language.inDistressText() + location + Language.needHelpThisIsText() + callsign(id) + Language.endOfMessageText()
    }
}

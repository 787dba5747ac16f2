/*
 * Holds a decoded D-PRS position in signed decimal degrees, with south and west negative.
 * coordinates prints the absolute values to five decimals with hemisphere letters, so -33.5
 * becomes "33.50000° S". Locale.US keeps the decimal point.
 */
package de.calnenia.ptt

import java.util.Locale

data class DprsPosition(
    val source: String,
    val latitude: Double,
    val longitude: Double,
    val comment: String,
) {
    fun coordinates(): String {
        val northSouth = if (latitude < 0) "S" else "N"
        val eastWest = if (longitude < 0) "W" else "E"
        return "%.5f° %s · %.5f° %s".format(
            Locale.US,
            kotlin.math.abs(latitude), northSouth,
            kotlin.math.abs(longitude), eastWest,
        )
    }
}

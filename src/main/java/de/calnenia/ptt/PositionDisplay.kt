/*
 * Derives the position screen's GPS status and the straight-line distance text shown beside each
 * station. Both depend on AprsFix.usable, called with the same now, so status and distance agree
 * on whether the own fix still counts.
 */
package de.calnenia.ptt

import java.util.Locale
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** The position screen's GPS state and the distance figure put next to each station. */
object PositionDisplay {

    /** OFF without permission or an enabled provider, FIX with a usable GPS fix, else SEARCH. */
    fun status(permitted: Boolean, enabled: Boolean, fix: AprsFix?, now: Long): GpsState = when {
        !permitted || !enabled -> GpsState.OFF
        // Only a GPS-sourced fix that is usable counts, and any other fix leaves the status at
        // SEARCH.
        fix != null && fix.gps && fix.usable(now) -> GpsState.FIX
        else -> GpsState.SEARCH
    }

    /** Great-circle distance in metres between two fixes, or null when a coordinate is not finite or out of range. */
    fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double? {
        if (!lat1.isFinite() || !lon1.isFinite() || !lat2.isFinite() || !lon2.isFinite()) return null
        if (lat1 !in -90.0..90.0 || lat2 !in -90.0..90.0
            || lon1 !in -180.0..180.0 || lon2 !in -180.0..180.0
        ) return null
        val dLat = (lat2 - lat1) * (PI / 180.0)
        val dLon = (lon2 - lon1) * (PI / 180.0)
        // Haversine term. The coercion keeps rounding just above 1 from turning sqrt or asin into
        // NaN, and one degree of latitude comes out at about 111 195 m.
        val a = sin(dLat / 2).pow(2) +
            cos(lat1 * (PI / 180.0)) * cos(lat2 * (PI / 180.0)) * sin(dLon / 2).pow(2)
        // 12 742 017.6 m is the mean earth diameter.
        return asin(sqrt(a.coerceIn(0.0, 1.0))) * 12_742_017.6
    }

    /** The distance figure put behind a station: null without a usable own fix. */
    fun distance(own: AprsFix?, other: DprsPosition, now: Long): String? {
        if (own == null || !own.usable(now)) return null
        val m = metres(own.latitude, own.longitude, other.latitude, other.longitude) ?: return null
        // Below 1000 m the text is whole metres. Otherwise it is kilometres formatted with the
        // German locale, so the decimal separator is a comma.
        return if (m < 1000) "≈ ${m.roundToInt()}${Language.metersStraightLineSuffix()}"
        else String.format(Locale.GERMANY, Language.kilometersStraightLineFormat(), m / 1000)
    }
}

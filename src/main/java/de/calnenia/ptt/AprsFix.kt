/*
 * The own position as LocationPlaceController takes it from a Location: coordinates, the fix time
 * on the elapsedRealtime clock, accuracy in metres and whether it came from the GPS provider.
 * usable decides whether APRS-IS, D-PRS, the distance display and the SOS text may use it.
 */
package de.calnenia.ptt

/** Own position fix; a data class, so RadioService rebuilds the D-PRS line only when it changes. */
data class AprsFix(val latitude: Double, val longitude: Double, val elapsedMs: Long, val accuracy: Float, val gps: Boolean) {

    /** At most 60 s old (a fix from the future is not) and accurate to 200 m or better. */
    fun usable(now: Long): Boolean = now - elapsedMs in 0..MAX_AGE_MS && accuracy in 0f..MAX_ACCURACY_M

    companion object {
        const val MAX_AGE_MS = 60_000L
        const val MAX_ACCURACY_M = 200f
    }
}

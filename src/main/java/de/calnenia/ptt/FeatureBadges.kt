/*
 * Joins the enabled feature names with " · ", so APRS and GPS give "APRS · GPS" and none gives an
 * empty string.
 */
package de.calnenia.ptt

internal object FeatureBadges {
    fun text(aprs: Boolean, dprs: Boolean, gps: Boolean): String =
        listOfNotNull("APRS".takeIf { aprs }, "D-PRS".takeIf { dprs }, "GPS".takeIf { gps })
            .joinToString(" · ")
}

/*
 * Immutable display snapshot; the no-argument instance shows disconnected defaults, volume 70,
 * unmuted, with no level or direction.
 */
package de.calnenia.ptt

data class SpecialFaceState(
    val server: String = "XLX271A",
    val status: String = Language.disconnectedBadge(),
    val caller: String = "—",
    val gps: String = Language.gpsOffBadge(),
    val detail: String = "",
    val volume: Int = 70,
    val muted: Boolean = false,
    val level: Float? = null,
    val direction: RadioDirection? = null,
    val features: String = "",
)

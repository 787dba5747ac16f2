/*
 * Maps a reflector name to its dashboard link; only the two listed names match, exactly and
 * case-sensitively, and every other name yields null, so callers must handle a missing dashboard.
 */
package de.calnenia.ptt

/**
 * Station dashboard link for a reflector.
 */
data class StationDashboard(
    val name: String,
    val url: String,
) {
    companion object {
        fun forReflector(reflector: String): StationDashboard? = when (reflector) {
            "XLX271" -> StationDashboard(
                name = "XLX271",
                url = "https://reflector-one.example/index.php?show=repeaters",
            )
            "XLX339" -> StationDashboard(
                name = "XLX339",
                url = "https://reflector-two.example/index.php?show=repeaters",
            )
            else -> null
        }
    }
}

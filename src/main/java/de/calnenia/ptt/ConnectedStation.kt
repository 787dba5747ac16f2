/*
 * Holds one connected station's display fields, all as text ready for rendering.
 */
package de.calnenia.ptt

internal data class ConnectedStation(
    val callsign: String,
    val operator: String,
    val module: String,
    val protocol: String,
    val duration: String)

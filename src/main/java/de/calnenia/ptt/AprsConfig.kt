/*
 * The APRS-IS login the user enters: callsign with SSID and passcode. AprsClient logs in with it
 * and AprsCodec puts the callsign at the head of every packet.
 */
package de.calnenia.ptt

/** Callsign and passcode for APRS-IS. */
data class AprsConfig(val callsign: String, val passcode: String)

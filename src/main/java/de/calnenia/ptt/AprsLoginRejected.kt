/*
 * Thrown by AprsClient when the server's logresp line does not confirm the callsign as verified.
 * AprsBeaconController catches it apart from other failures and stops retrying.
 */
package de.calnenia.ptt

/** APRS-IS login not verified (wrong passcode or callsign). */
class AprsLoginRejected : java.io.IOException(Language.aprsLoginUnverifiedMessage())

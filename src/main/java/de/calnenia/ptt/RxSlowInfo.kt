/*
 * What DStarSlowDecoder has gathered from the slow data of the current reception: the text message
 * and the last D-PRS position. RadioService keeps it in its State and the screen pages through it
 * with pageAt.
 */
package de.calnenia.ptt

/** Received slow-data text and D-PRS position; empty at the start of each reception. */
data class RxSlowInfo(val text: String = "", val position: DprsPosition? = null)

/*
 * The three GPS states that the indicator view draws and describes.
 */
package de.calnenia.ptt

enum class GpsState {
    OFF,
    SEARCH,
    FIX
}

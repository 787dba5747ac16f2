/*
 * Holds a D-STAR callsign whose eighth character is the terminal ID, and turns user input into
 * one. parse checks the format and then uppercases. fromStation also checks the callsign and then
 * appends the terminal ID, and parseStationNumber accepts only digits.
 */
package de.calnenia.ptt

/** D-STAR callsign, padded to eight characters with the terminal ID last. */
@JvmInline value class DStarId(val value: String) {
    val padded: String get() = value.padEnd(8)
    val callsign: String get() = padded.take(7).trimEnd()
    val terminalId: Char get() = padded[7]
    /**
     * Example: value "DL1ABC" with module 'B' gives "DL1ABC B"; any eighth character of value is
     * replaced.
     */
    fun withModule(module: Char): String = value.take(7).padEnd(7) + module

    companion object {
        private val stationCallsign = Regex("[A-Za-z0-9]{3,7}")
        /**
         * Either 3 to 8 letters, digits or slashes, or exactly eight characters made of a 3- to
         * 6-character base, spaces and a final letter.
         */
        private val allowed = Regex("[A-Za-z0-9/]{3,8}|(?=.{8}\$)[A-Za-z0-9/]{3,6} +[A-Za-z]")

        /** Validate and normalize a D-STAR station number. */
        fun parseStationNumber(input: String): String {
            val number = input.trim()
            if (number.isEmpty() || !number.all { it in '0'..'9' } || number.all { it == '0' }) {
                throw IllegalArgumentException(Language.enterDstarIdNumberMessage())
            }
            // Leading zeros are kept; an all-zero number is rejected.
            return number
        }

        /** Build a station callsign from its callsign and D-STAR terminal ID. */
        fun fromStation(callsign: String, terminalId: Char): DStarId {
            val call = callsign.trim()
            if (!stationCallsign.matches(call) || call.take(3).none { it in 'A'..'Z' || it in 'a'..'z' }) {
                throw IllegalArgumentException(Language.enterCallsignWithoutTerminalIdMessage())
            }
            val amateur = parse(call).value
            if (terminalId != ' ' && terminalId !in 'A'..'Z') {
                throw IllegalArgumentException(Language.selectTerminalIdMessage())
            }
            // A space means no terminal ID; otherwise "dl1abc" with 'B' becomes "DL1ABC B".
            return DStarId(if (terminalId == ' ') amateur else amateur.padEnd(7) + terminalId)
        }

        /** Validate and normalize a D-STAR amateur callsign. */
        fun parse(input: String): DStarId {
            val call = input.trim()
            if (!allowed.matches(call) || call.none { it in 'A'..'Z' || it in 'a'..'z' } ||
                call.none { it in '0'..'9' }) {
                throw IllegalArgumentException(Language.enterCallsignMessage())
            }
            return DStarId(call.uppercase())
        }
    }
}

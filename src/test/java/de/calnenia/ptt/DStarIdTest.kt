/*
 * The callsign rules the D-STAR login rests on: 3 to 7 characters without terminal ID, 3 to 8
 * with it, letters and digits with at least one of each, and the ID that fromStation builds
 * passes RadioService's parse again.
 */
package de.calnenia.ptt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DStarIdTest {
    @Test fun acceptedCallsigns() {
        assertEquals("N0CALL", DStarId.parse(" n0call ").value)
        assertEquals("DL1ABCDE", DStarId.parse("dl1abcde").value)
        assertEquals("DL1AB/P", DStarId.parse("DL1AB/P").value)
        val station = DStarId.fromStation("dl1ab", 'C')
        assertEquals("DL1AB  C", station.value)
        assertEquals(station, DStarId.parse(station.value))
        assertEquals("DL1AB", station.callsign)
        assertEquals('C', station.terminalId)
        assertEquals("DL1AB", DStarId.fromStation("DL1AB", ' ').value)
        assertEquals("0042", DStarId.parseStationNumber(" 0042 "))
    }

    @Test fun rejectedCallsigns() {
        listOf("AB", "DL1ABCDEF", "NOCALL", "123456", "DL-1AB", "DL1 AB", "").forEach { input ->
            assertEquals(input, Language.enterCallsignMessage(), assertThrows(IllegalArgumentException::class.java) { DStarId.parse(input) }.message)
        }
        listOf("DL1ABCDE", "DL1/P", "123ABC", "D1").forEach { input ->
            assertEquals(input, Language.enterCallsignWithoutTerminalIdMessage(), assertThrows(IllegalArgumentException::class.java) { DStarId.fromStation(input, 'B') }.message)
        }
        assertThrows(IllegalArgumentException::class.java) { DStarId.fromStation("DL1AB", '1') }
        listOf("0", "00", "12a", "").forEach { assertThrows(IllegalArgumentException::class.java) { DStarId.parseStationNumber(it) } }
    }
}

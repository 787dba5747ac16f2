/*
 * SOS speech text: the position is spoken only while the own fix is usable, else the fallback.
 */
package de.calnenia.ptt

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks SosText.message against the full sentence built from Language pieces around the
 * spelled-out callsign, for three cases: one fix with the third argument at 60 000, the same fix
 * at 60 001, and no fix.
 */
class SosTextTest {
    @Test fun speaksPositionOnlyWithUsableFix() {
        val id = DStarId("DL1ABC")
        val call = "Delta. Lima. eins. Alfa. Bravo. Charlie"
        fun spoken(location: String) = Language.sosThisIsPrefix() + call + Language.inDistressText() + location +
            Language.needHelpThisIsText() + call + Language.endOfMessageText()
        val fix = AprsFix(47.5, -11.1, 0, 20f, true)
        // Each coordinate is spoken with five decimals and a negative longitude as West, so -11.1
        // becomes "11 Komma eins" followed by four nulls.
        assertEquals(spoken(Language.myGpsPositionPrefix() + "47 Komma ${Language.spokenFive()}. null. null. null. null Grad ${Language.northLabel()}." +
            " 11 Komma eins. null. null. null. null Grad West."), SosText.message(id, fix, 60_000))
        // One past 60 000 is enough to drop the position.
        assertEquals(spoken(Language.gpsPositionUnavailableMessage()), SosText.message(id, fix, 60_001))
        // Without a fix, even 0 gives the fallback.
        assertEquals(spoken(Language.gpsPositionUnavailableMessage()), SosText.message(id, null, 0))
    }
}

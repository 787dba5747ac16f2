/*
 * Rules the APRS jobs rest on: when the own fix is usable, beacon and status timing, and the
 * APRS-IS login check.
 */
package de.calnenia.ptt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Pins the APRS timing and login rules with plain numbers and no Android runtime. Where a limit is
 * sharp, the tests check one millisecond on either side of it.
 */
class AprsRulesTest {
    @Test fun fixIsUsableForSixtySecondsWithinTwoHundredMetres() {
        // A fix taken at 100_000 ms with 200 m accuracy is usable up to and including 160_000, but
        // not one millisecond later, not before it was taken, and not at 201 m.
        val fix = AprsFix(48.0, 9.0, 100_000, 200f, true)
        assertTrue(fix.usable(160_000))
        assertFalse(fix.usable(160_001))
        assertFalse(fix.usable(99_999))
        assertFalse(fix.copy(accuracy = 201f).usable(100_000))
    }

    @Test fun beaconsStayOneMinuteApartAcrossRestarts() {
        assertEquals(0L, AprsSchedule.initialWait(0, 1_700_000_000_000))
        assertEquals(40_000L, AprsSchedule.initialWait(1_000_000, 1_020_000))
        // A stored send time later than now waits the full minute rather than a shorter one.
        assertEquals(60_000L, AprsSchedule.initialWait(1_020_000, 1_000_000))
        // Due at 40_000 + 5_000 = 45_000; once sent at 45_500, the next beacon is a full minute
        // away.
        val schedule = AprsSchedule(40_000, 5_000)
        assertEquals(1L, schedule.remaining(44_999))
        assertEquals(0L, schedule.remaining(45_000))
        schedule.sent(45_500)
        assertEquals(60_000L, schedule.remaining(45_500))
    }

    @Test fun statusGoesOutOnChangeAndAfterRefresh() {
        val status = AprsStatusSchedule()
        assertNull(status.pending(0))
        status.setDesired("QRV on XLX271A")
        assertEquals("QRV on XLX271A", status.pending(0))
        status.sent("QRV on XLX271A", 0)
        assertNull(status.pending(1_000))
        assertEquals("QRV on XLX271A", status.pending(AprsStatusSchedule.REFRESH_MS))
        status.setDesired("QRT")
        assertEquals("QRT", status.pending(1_000))
    }

    @Test fun loginNeedsVerifiedOwnCallsign() {
        assertTrue(AprsCodec.verified("# logresp N0CALL-10 verified, server T2X", "n0call-10"))
        assertFalse(AprsCodec.verified("# logresp N0CALL-10 unverified, server T2X", "N0CALL-10"))
        assertFalse(AprsCodec.verified("# logresp N0CALL-1 verified, server T2X", "N0CALL-10"))
    }
}

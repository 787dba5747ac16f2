/*
 * D-PRS: the own position line travels through the slow-data encoder and decoder as on air and
 * is shown with the distance to the own fix; then the checksum and the parser's rules.
 */
package de.calnenia.ptt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DprsTest {
    @Test fun positionLineCrossesSlowDataAndShowsDistance() {
        val line = DprsCodec.packet(DStarId("DL1ABC"), AprsFix(48.5, 9.25, 10_000, 10f, true), 70_000, "1.9")
        // substring(10) skips the "$$CRCxxxx," prefix, which is 5 + 4 + 1 = 10 characters and
        // whose hex digits depend on the body. The latitude 48.5 becomes 4830.00N (48° and 0.5 ×
        // 60 = 30 minutes), and the longitude 9.25 becomes 00915.00E.
        assertEquals("DL1ABC>APZXYZ,DSTAR*:!4830.00N/00915.00E[N0CALL MultiMApp v1.9\r", line.substring(10))
        val encoder = DStarSlowEncoder()
        val decoder = DStarSlowDecoder().apply { reset("DL1ABC") }
        var info = RxSlowInfo()
        // Four full superframes of 21 frames with empty status text, so the decoder has passed a
        // sync frame and seen the whole line.
        repeat(21 * 4) { frame -> decoder.accept(frame % 21, encoder.chunk(frame % 21, "", line))?.let { info = it } }
        val own = AprsFix(48.505, 9.25, 3_000, 10f, true)
        assertEquals("D-PRS · DL1ABC\n48.50000° N · 9.25000° E", info.pageAt(0, own))
        // The own fix is 0.005° further north on the same longitude. 0.005 × about 111.2 km per
        // degree ≈ 556 m. With no own fix, the page shows the missing-fix suffix instead.
        assertEquals("${Language.distanceToReceivedLabel()}≈ 556${Language.metersStraightLineSuffix()}", info.pageAt(3_000, own))
        assertEquals("${Language.distanceToReceivedLabel()}${Language.ownFixMissingSuffix()}", info.pageAt(3_000, null))
    }

    @Test fun checksumAndParsing() {
        // 0x906E is the well-known check value of CRC-16/X.25 for the input "123456789".
        assertEquals(0x906E, DprsCodec.crc("123456789".toByteArray()))
        val line = DprsCodec.packet(DStarId("DL1ABC"), AprsFix(-33.5, -70.25, 0, 5f, true), 0, "1.9")
        // The expected call may carry a " / X" suffix as produced by receivedCall; parse still
        // matches it against the source DL1ABC.
        assertEquals(DprsPosition("DL1ABC", -33.5, -70.25, "N0CALL MultiMApp v1.9"), DprsCodec.parse(line, "DL1ABC / X"))
        // Changing a latitude digit without recomputing the checksum makes parse return null, as
        // do a different expected call and a line missing its final "\r".
        assertNull(DprsCodec.parse(line.replace("3330.00S", "3331.00S"), "DL1ABC"))
        assertNull(DprsCodec.parse(line, "DL2XYZ"))
        assertNull(DprsCodec.parse(line.dropLast(1), "DL1ABC"))
        val body = "DL1ABC-9>APRS,DSTAR*:/092345z4903.50N/07201.75W>mobile\r"
        // A line built outside DprsCodec, with a CRC prefix computed here. 4903.50N gives 49 + 3.5
        // / 60 = 49.05833. 07201.75W gives −(72 + 1.75 / 60) = −72.02917.
        val stamped = DprsCodec.parse("\$\$CRC%04X,".format(DprsCodec.crc(body.toByteArray())) + body, "DL1ABC")!!
        assertEquals("DL1ABC-9 49.05833 -72.02917 mobile", "%s %.5f %.5f %s".format(java.util.Locale.US, stamped.source, stamped.latitude, stamped.longitude, stamped.comment))
    }
}

/*
 * Picks the slow-data text shown for a received transmission. It builds pages for the received
 * text and, when a D-PRS position exists, for its source and coordinates, the distance from the
 * own fix, and any comment. It then chooses one page from the elapsed time.
 */
package de.calnenia.ptt

internal fun RxSlowInfo.pageAt(elapsedMs: Long, own: AprsFix? = null): String {
    val pages = buildList {
        if (text.isNotBlank()) add("RX-Text\n$text")
        position?.let {
            add("D-PRS · ${it.source}\n${it.coordinates()}")
            // When no distance is available, the missing-fix text is shown after the label
            // instead.
            val distance = PositionDisplay.distance(own, it, elapsedMs) ?: Language.ownFixMissingSuffix()
            add("${Language.distanceToReceivedLabel()}$distance")
            if (it.comment.isNotBlank()) add("${Language.dprsCommentLabel()}${it.comment}")
        }
    }
    // Rotate through the pages every three seconds.
    return if (pages.isEmpty()) "RX-Text / D-PRS: —"
        else pages[(elapsedMs.coerceAtLeast(0) / 3_000 % pages.size).toInt()]
}

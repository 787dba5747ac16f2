/*
 * Keeps a place name with the elapsed-realtime of its fix and hides it once that fix is over two
 * minutes old. It also picks the first usable name from locality, district and county and formats
 * it as a short ASCII QTH line.
 */
package de.calnenia.ptt

import java.text.Normalizer

/** Ties a place name to the elapsed-realtime moment of the fix it belongs to. */
data class PlaceMessage(val text: String, val fixElapsedMs: Long) {

    /** The name while the fix is at most MAX_AGE_MS old, else empty. */
    fun current(now: Long): String = if (now - fixElapsedMs in 0..MAX_AGE_MS) text else ""

    companion object {
        /**
         * 120 000 ms is two minutes; current() also returns empty for a fix time later than now,
         * because the difference is then negative.
         */
        const val MAX_AGE_MS = 120_000L

        /** The first non-blank of locality, district and county, else empty. */
        fun choose(locality: String?, district: String?, county: String?): String =
            listOf(locality, district, county).firstOrNull { !it.isNullOrBlank() }.orEmpty()

        // Folds the place to printable ASCII and clips "QTH: place" to 20 characters;
        // a place without any letter gives an empty result.
        fun format(place: String): String {
            // Umlauts become two letters before normalization, since NFD alone would reduce Ä to a
            // bare A.
            val folded = place
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue")
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
            val clean = Normalizer.normalize(folded, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "").filter { it in ' '..'~' }.trim()
                .replace(Regex("\\s+"), " ")
            // Digits or punctuation alone, such as "123", give an empty string.
            if (clean.none { it in 'A'..'Z' || it in 'a'..'z' }) return ""
            // "QTH: " takes 5 characters, leaving 15 for the place, so "Garmisch-Partenkirchen"
            // becomes "QTH: Garmisch-Parten".
            return "QTH: $clean".take(20)
        }
    }
}

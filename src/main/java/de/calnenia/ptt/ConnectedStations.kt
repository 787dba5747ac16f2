/*
 * Turns an HTML dashboard page into a list of connected stations. Scripts, styles and comments are
 * removed first, then tables are walked innermost first. Within each table, a row whose normalized
 * cell labels name the gateway, module, protocol and duration columns becomes the header. Later
 * rows with the same cell count are mapped by that header into truncated `ConnectedStation`
 * fields. The first table with a header wins, and a page without one is an error.
 */
package de.calnenia.ptt

import java.text.Normalizer

object ConnectedStations {
    const val MAX_BYTES = 1_048_576
    private val tableTags = Regex("</?table\\b[^>]*>", RegexOption.IGNORE_CASE)
    // Yields the inner HTML of every table, innermost tables first.
    private fun tableContents(html: String): Sequence<String> = sequence {
        // `starts` is a stack of content start offsets for open tables, while `opened` counts
        // every opening tag seen.
        val starts = ArrayDeque<Int>(); var opened = 0
        tableTags.findAll(html).forEach { tag ->
            if (tag.value.startsWith("</")) {
                // A closing tag pops the newest open start, so an inner table is yielded before
                // the outer one that contains it. Closing tags with nothing open are ignored.
                if (starts.isNotEmpty()) yield(html.substring(starts.removeLast(), tag.range.first))
            } else {
                // Fails on the 129th opening tag.
                if (++opened > 128) error(Language.tooManyDashboardTablesMessage())
                starts.addLast(tag.range.last + 1)
            }
        }
    }
    private val rows = Regex("<tr\\b[^>]*>(.*?)</tr\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val cells = Regex("<t[dh]\\b[^>]*>(.*?)</t[dh]\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * The backreference makes a script or style block end only at a closing tag of the same name.
     */
    private val hidden = Regex("<(script|style)\\b[^>]*>.*?</\\1\\s*>|<!--.*?-->", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val tags = Regex("<[^>]*>")
    private val entities = Regex("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);")
    private fun text(html: String): String {
        // Tags become spaces so text from adjacent elements stays apart; a few named entities are
        // mapped and numeric ones are decoded.
        val body = tags.replace(html, " "); val decoded = entities.replace(body) { m ->
            val name = m.groupValues[1]
            when (name) {
                "amp" -> "&"; "szlig" -> "ß"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"
                "Auml" -> "Ä"; "Ouml" -> "Ö"; "Uuml" -> "Ü"; "auml" -> "ä"; "ouml" -> "ö"; "uuml" -> "ü"; "nbsp" -> " "
                else -> {
                    val code = when {
                        name.startsWith("#x", true) -> name.drop(2).toIntOrNull(16)
                        name.startsWith('#') -> name.drop(1).toIntOrNull()
                        else -> null
                    }
                    // Surrogate code points and undecodable entities leave the entity text as it
                    // was, while for example `&#x41;` becomes "A".
                    if (code != null && Character.isValidCodePoint(code) && code !in 0xD800..0xDFFF) String(Character.toChars(code)) else m.value
                }
            }
        }.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ").replace(Regex("\\s+"), " ").trim()
        // Truncates to 160 chars after control chars are removed and whitespace is collapsed.
        return decoded.take(160)
    }
    /**
     * Strips accents, case and non-alphanumerics, so "Verbunden seit:" gives "verbundenseit".
     */
    private fun key(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase().replace(Regex("[^a-z0-9]"), "")
    internal fun parse(html: String): List<ConnectedStation> {
        // Compares the character count, not the encoded size, against the limit.
        require(html.length <= MAX_BYTES) { Language.dashboardResponseTooLargeMessage() }
        val cleaned = html.replace(hidden, "")
        tableContents(cleaned).forEach { table ->
            val stations = mutableListOf<ConnectedStation>(); var header: List<String>? = null
            rows.findAll(table).take(2002).forEach { row ->
                val rawCells = cells.findAll(row.groupValues[1]).map { text(it.groupValues[1]) }.toList(); val headerKeys = rawCells.map(::key)
                val gatewayIndex = headerKeys.indexOfFirst { it in listOf("gateway", "dvstation", "callsign", "rufzeichen", "station") }
                val moduleIndex = headerKeys.indexOfFirst { it in listOf("module", "modul") }
                val protocolIndex = headerKeys.indexOfFirst { it in listOf("protocol", "protokoll") }
                val durationIndex = headerKeys.indexOfFirst { it in listOf("duration", "verbundenseit", "connectedfor", "connectedtime") }
                // A row naming all required columns is taken as the table's header row.
                if (gatewayIndex >= 0 && moduleIndex >= 0 && protocolIndex >= 0 && durationIndex >= 0 && (headerKeys[gatewayIndex] in listOf("gateway", "dvstation") || headerKeys[durationIndex] in listOf("verbundenseit", "connectedfor", "connectedtime"))) header = headerKeys
                else if (header != null && rawCells.size == header!!.size && rawCells.isNotEmpty()) {
                    // Looks a column up by header key and returns "" when the header lacks it, as
                    // it may for operator.
                    fun value(vararg names: String): String { val i = header!!.indexOfFirst { it in names }; return if (i in rawCells.indices) rawCells[i] else "" }
                    val gateway = value("gateway", "dvstation", "callsign", "rufzeichen", "station")
                    // Rows whose gateway has no letter or digit, such as "-", are skipped.
                    if (gateway.isNotBlank() && gateway.any { it.isLetterOrDigit() }) stations += ConnectedStation(gateway.take(64), value("operator", "name").take(64), value("module", "modul").take(12), value("protocol", "protokoll").take(20), value("duration", "verbundenseit", "connectedfor", "connectedtime").take(48))
                    if (stations.size > 1_000) error(Language.tooManyDashboardStationsMessage())
                }
            }
            // Once a header is found, this table's result is returned, even if it is empty.
            if (header != null) return stations
        }
        error(Language.stationListFormatUnknownMessage())
    }
}

/*
 * Maps touches in normalized 0–1 coordinates to key names and gives each key's box for drawing.
 * areas is built in the order of keys, so keyBox(index) matches keys[index]; "1", "3" and "MENU"
 * appear twice, and hit returns the same name for either box.
 */
package de.calnenia.ptt

internal object SpecialKeypad {
    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        /**
         * Edges are half-open, so a point on a shared right or bottom edge belongs to the next
         * box.
         */
        fun contains(x: Float, y: Float): Boolean =
            x >= left && x < right && y >= top && y < bottom
    }

    val keys = listOf(
        "1", "2", "3",
        "4", "5", "APRS",
        "7", "8", "9",
        "PTTINFO", "0", "INFO",
        "1", "3", "MENU",
        "ENTER", "POWER", "PLUS",
        "MINUS", "BACK", "RIGHT",
        "MENU",
    )
    val labels = keys

    // Hit areas in normalized coordinates, in the same order as keys.
    private val areas: List<Pair<String, Box>> = buildList {
        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "APRS"),
            listOf("7", "8", "9"),
            listOf("PTTINFO", "0", "INFO"),
        ).forEachIndexed { row, names ->
            names.forEachIndexed { column, key ->
                val left = .132f + .257f * column
                val top = .630f + .050f * row
                add(key to Box(left, top, left + .235f, top + .044f))
            }
        }
        listOf("1", "3", "MENU").forEachIndexed { column, key ->
            val left = .141f + .257f * column
            add(key to Box(left, .467f, left + .215f, .504f))
        }
        add("ENTER" to Box(.122f, .545f, .303f, .602f))
        add("POWER" to Box(.697f, .545f, .883f, .602f))
        add("PLUS" to Box(.421f, .520f, .579f, .548f))
        add("MINUS" to Box(.421f, .603f, .579f, .626f))
        add("BACK" to Box(.337f, .547f, .421f, .602f))
        add("RIGHT" to Box(.580f, .547f, .662f, .602f))
        add("MENU" to Box(.441f, .556f, .559f, .584f))
    }

    val ptt = Box(.125f, .849f, .886f, .936f)

    /**
     * Returns the first matching area in list order, or null outside every box; the separate ptt
     * box is never returned.
     */
    fun hit(x: Float, y: Float): String? =
        areas.firstOrNull { (_, area) -> area.contains(x, y) }?.first

    fun keyBox(index: Int): Box = areas[index].second
}

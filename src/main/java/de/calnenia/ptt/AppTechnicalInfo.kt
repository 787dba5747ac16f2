/*
 * Returns the app name and version, followed by the codec information text.
 */
package de.calnenia.ptt

/** Technical information text for the given app version. */
object AppTechnicalInfo {
    fun text(version: String): String = """
        N0CALL MultiMApp · $version${Language.technicalInfoText()}""".trimIndent()
}

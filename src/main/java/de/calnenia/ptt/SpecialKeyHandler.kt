/*
 * Function object forwarding each key string to MainActivity.specialKey.
 */
package de.calnenia.ptt

internal class SpecialKeyHandler(private val target: MainActivity) : Function1<String, Unit> {
    override fun invoke(key: String) { target.specialKey(key) }
}

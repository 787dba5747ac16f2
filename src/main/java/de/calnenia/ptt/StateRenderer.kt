/*
 * Function object passing each RadioService.State to MainActivity.render.
 */
package de.calnenia.ptt

internal class StateRenderer(private val target: MainActivity) : Function1<RadioService.State, Unit> {
    override fun invoke(s: RadioService.State) { target.render(s) }
}

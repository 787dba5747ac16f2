/*
 * Function object forwarding each action string to MultiActivity.action.
 */
package de.calnenia.ptt

internal class ActionHandler(private val target: MultiActivity) : Function1<String, Unit> {
    override fun invoke(action: String) { target.action(action) }
}

/*
 * Function object forwarding each invocation to MultiActivity.wake.
 */
package de.calnenia.ptt

internal class WakeHandler(private val target: MultiActivity) : Function0<Unit> {
    override fun invoke() { target.wake() }
}

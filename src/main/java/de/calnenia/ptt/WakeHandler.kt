/*
 * Function object forwarding each invocation to MultiActivity.wake.
 */
package de.calnenia.ptt

private class WakeHandler(private val target: MultiActivity) : Function0<Unit> {
    override fun invoke() { target.wake() }
}

/*
 * Shows the welcome only when it was neither seen nor completed.
 */
package de.calnenia.ptt

object WelcomePolicy {
    fun shouldShow(seen: Boolean, completed: Boolean) = !seen && !completed
}

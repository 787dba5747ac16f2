/*
 * Names a change of the link state, so RadioService plays a sound only when linked really changes.
 */
package de.calnenia.ptt

/** Link came up or went down; between gives null when nothing changed. */
enum class LinkTransition {
    LINKED, UNLINKED;

    companion object {
        fun between(wasLinked: Boolean, linked: Boolean): LinkTransition? =
            if (wasLinked == linked) null else if (linked) LINKED else UNLINKED
    }
}

/*
 * Holds the current default network and merges its internet, blocked and route facts into one
 * report. The report is the network when it is usable, not blocked and has a known route, and null
 * otherwise. Events for any network other than current are ignored. The Boolean passed to changed
 * is true only when a known fingerprint is replaced by a different one.
 */
package de.calnenia.ptt

internal class DefaultRouteState<N>(
    private val changed: (N?, Boolean) -> Unit,
) {
    private var current: N? = null
    private var usable = false
    private var blocked = false
    private var route: String? = null

    fun available(network: N) {
        current = network
        usable = false
        blocked = false
        route = null
        changed(null, false)
    }

    fun capabilities(network: N, internetAvailable: Boolean) {
        if (current != network) return
        usable = internetAvailable
        publish(false)
    }

    fun properties(network: N, fingerprint: String) {
        if (current != network) return
        // The first fingerprint after available replaces a null route, so it never counts as a
        // change. For example, "a" then "b" reports true, and "b" again reports false.
        val changedRoute = route != null && route != fingerprint
        route = fingerprint
        publish(changedRoute)
    }

    fun blocked(network: N, value: Boolean) {
        if (current != network) return
        blocked = value
        publish(false)
    }

    fun lost(network: N) {
        if (current != network) return
        current = null
        usable = false
        route = null
        changed(null, false)
    }

    /**
     * A null network drops current. A non-null network with missing capabilities or properties
     * leaves the state as it was.
     */
    fun snapshot(network: N?, internetAvailable: Boolean?, fingerprint: String?) {
        if (network == null) {
            current?.let(::lost)
        } else if (internetAvailable != null && fingerprint != null) {
            if (current != network) available(network)
            capabilities(network, internetAvailable)
            properties(network, fingerprint)
        }
    }

    private fun publish(routeChanged: Boolean) {
        changed(if (usable && !blocked && route != null) current else null, routeChanged)
    }
}

/*
 * Tracks the system default network and reports through changed whether it is usable and whether
 * its route just changed. Two paths feed one DefaultRouteState: the default-network callback
 * delivers events, and a runnable on the same handler re-reads the active network every three
 * seconds while shouldPoll returns true. Callback and poll both run on the handler, so their
 * updates to the state never interleave. close stops the poll and unregisters the callback; after
 * it, refresh does nothing.
 */
package de.calnenia.ptt

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler

internal class DefaultNetworkWatcher(
    context: Context,
    private val handler: Handler,
    private val shouldPoll: () -> Boolean = { true },
    private val changed: (Network?, Boolean) -> Unit,
) : AutoCloseable {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val state = DefaultRouteState(changed)
    // A network counts as usable only if it has the internet capability and no captive portal, and
    // refresh applies the same test so both paths agree.
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = state.available(network)

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = state.capabilities(
            network,
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
        )

        override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) =
            state.properties(network, fingerprint(props))

        override fun onBlockedStatusChanged(network: Network, isBlocked: Boolean) =
            state.blocked(network, isBlocked)

        override fun onLost(network: Network) = state.lost(network)
    }
    // Set only by close, and checked by both poll and refresh so that neither queries the manager
    // after unregistering.
    private var closed = false
    private val poll = object : Runnable {
        override fun run() {
            if (closed) return
            if (shouldPoll()) {
                refresh()
            }
            // The poll reschedules itself even when shouldPoll is false, so it resumes as soon as
            // shouldPoll returns true again.
            handler.postDelayed(this, 3_000)
        }
    }

    init {
        manager.registerDefaultNetworkCallback(callback, handler)
        handler.post(poll)
    }

    fun refresh() {
        if (closed) return
        val active = manager.activeNetwork
        val caps = active?.let(manager::getNetworkCapabilities)
        val props = active?.let(manager::getLinkProperties)
        // Re-reading activeNetwork detects a switch of default network between the three queries.
        // In that case the mixed snapshot is dropped, and the next poll or callback catches up.
        if (active == manager.activeNetwork) {
            state.snapshot(
                active,
                caps?.let {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                },
                props?.let(::fingerprint),
            )
        }
    }

    // Each list is sorted before joining, so a different reporting order of addresses, routes or
    // DNS servers gives the same fingerprint and only a real change of content alters it.
    private fun fingerprint(props: LinkProperties): String {
        val interfaceName = props.interfaceName.orEmpty()
        val linkAddresses = props.linkAddresses.map { it.toString() }.sorted().joinToString()
        val routes = props.routes.map { it.toString() }.sorted().joinToString()
        val dns = props.dnsServers.map { it.hostAddress.orEmpty() }.sorted().joinToString()
        return listOf(interfaceName, linkAddresses, routes, dns).joinToString("|")
    }

    override fun close() {
        closed = true
        handler.removeCallbacks(poll)
        manager.unregisterNetworkCallback(callback)
    }
}

/*
 * Stands in for the host-name lookup of android.net.Network under Robolectric. Network.getAllByName
 * calls libcore's InetAddress.getAllByNameOnNet, which the JVM lacks (NoSuchMethodError), so the
 * lookup goes through the JVM's InetAddress.getAllByName; -Djdk.net.hosts.file=stubs/hosts points
 * the names the app fixes at 127.0.0.1. Everything else, bindSocket included (it only records the
 * socket), stays Robolectric's ShadowNetwork.
 * Registered in src/test/resources/robolectric.properties: shadows=de.calnenia.ptt.stubs.ShadowNetworkLookup
 */
package de.calnenia.ptt.stubs;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkLookup extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}

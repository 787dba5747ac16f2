/*
 * APRS-IS beaconing as the D-STAR screen joins it: LocationPlaceController hands the fix to
 * AprsBeaconController, RadioService's status reaches it through AprsRuntime, and the controller
 * logs in to the APRS-IS stand-in (euro.aprs2.net is 127.0.0.1 through stubs/hosts).
 */
package de.calnenia.ptt

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import de.calnenia.ptt.stubs.AprsIsServer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs AprsBeaconController end to end under Robolectric against an AprsIsServer on
 * AprsCodec.PORT. setUp gives the app an internet network, a fresh GPS fix and the radio status.
 * Each test then configures the controller, drives the main looper through waitFor, and compares
 * the controller's messages with the lines the server recorded.
 */
@RunWith(RobolectricTestRunner::class)
class AprsBeaconTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started when the test instance is built and closed in tearDown after the controller, so each
     * test gets its own server.
     */
    private val server = AprsIsServer.start(AprsCodec.PORT)
    /**
     * Collects every message the controller reports; it is a thread-safe list because waitFor
     * reads it while messages may still arrive.
     */
    private val texts = CopyOnWriteArrayList<String>()
    private lateinit var beacon: AprsBeaconController

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        shadowOf(connectivity).setLinkProperties(network, LinkProperties())
        // Built after the network is set up: the shadow would otherwise post onAvailable without link
        // properties, and the watcher's 3 s poll never comes while the looper's clock stands still.
        beacon = AprsBeaconController(app, "1.9") { texts += it }
        // An accuracy of 10 m and a current timestamp keep the fix usable; 48.5 N and 9.25 W come
        // out as 4830.00N and 00915.00W in degrees and minutes.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", Location("gps").apply {
            latitude = 48.5; longitude = -9.25; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        LocationPlaceController(app, position = beacon::setFix, wantPlace = { false }) { _, _ -> }.start()
        // Yields the status text QRV on XLX271A, which must be the first packet the server
        // receives.
        AprsRuntime.setRadioStatus(AprsCodec.stationStatus(true, "XLX271A"))
    }

    @After fun tearDown() { beacon.close(); server.close() }

    /**
     * Polls for up to 8 s, idling the main looper every 50 ms so posted callbacks run, and fails
     * the test if done never turns true.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 8_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(done())
    }

    @Test fun sendsStatusAndPositionAndReconnectsAfterDrop() {
        beacon.configure(true, AprsConfig("N0CALL-10", AprsIsServer.passcode("N0CALL").toString()))
        waitFor { texts.contains("APRS N0CALL-10${Language.positionSentSuffix()}") }
        assertEquals(listOf("N0CALL-10>APRS,TCPIP*:>QRV on XLX271A",
            "N0CALL-10>APRS,TCPIP*:!4830.00N/00915.00W[N0CALL MultiMApp v1.9"), server.packets())
        // After the connection drops, the controller must log in a second time by itself.
        server.drop()
        waitFor { server.logins().size == 2 }
    }

    @Test fun unverifiedLoginShowsRejectionAndStops() {
        beacon.configure(true, AprsConfig("N0CALL-10", "12345"))
        waitFor { texts.contains(Language.aprsLoginRejectedMessage()) }
        assertTrue(texts.contains(Language.aprsCheckPasscodeNoPositionMessage()))
        // Expects a single login line, ending with the version that was passed to the controller's
        // constructor.
        assertEquals(listOf("user N0CALL-10 pass 12345 vers N0CALLXMBE 1.9"), server.logins())
        assertTrue(server.packets().isEmpty())
    }
}

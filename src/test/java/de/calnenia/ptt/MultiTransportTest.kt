/*
 * MultiNative's transport calls made as the native engine makes them, from a thread of its own,
 * against loopback stand-ins: MockWebServer with the stand-in certificate as a TLS WebSocket echo
 * and a Brew server (Digest login, then the WebSocket path), and SrvDnsServer for srv while
 * MultiService runs. The app's OkHttp client trusts the certificate through Robolectric's default
 * Conscrypt provider, which takes its anchors from the JVM's -Djavax.net.ssl.trustStore.
 */
package de.calnenia.ptt

import android.net.ConnectivityManager
import android.net.LinkProperties
import de.calnenia.ptt.stubs.SrvDnsServer
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Calls MultiNative's WebSocket, Digest-login, hash and SRV functions and checks their results
 * against a local HTTPS MockWebServer and a DNS server on port 53. Opening and sending go through
 * engine, which runs each call on the single worker thread and waits for it. Status, poll, close
 * and cancel calls come straight from the test thread, so two threads touch the same connection
 * ids. The server's TLS identity comes from the PKCS12 keystore named by the stubs.keystore
 * property. The echo listener returns each binary frame unchanged, so a sent frame comes back to
 * poll.
 */
@RunWith(RobolectricTestRunner::class)
class MultiTransportTest {
    /**
     * One thread, so engine calls run one after another in submission order and never on the JUnit
     * thread; shutdownNow in stop interrupts any call still running.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Serves HTTPS directly, with proxy tunnelling off, presenting the key from tls().
     */
    private val server = MockWebServer().apply { useHttps(tls().socketFactory, false) }
    private val echo = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { webSocket.send(bytes) }
    }

    /**
     * The server is shut down before the worker, so a call still waiting on the server is
     * interrupted as well.
     */
    @After fun stop() { server.shutdown(); worker.shutdownNow() }

    /**
     * Blocks for at most 30 s. A timeout throws TimeoutException, and an exception inside call
     * comes back wrapped in ExecutionException; either one fails the test.
     */
    private fun <T> engine(call: () -> T): T = worker.submit(Callable { call() }).get(30, TimeUnit.SECONDS)
    /**
     * Lower-case, two digits per byte, negative bytes included: byteArrayOf(1, -1) gives "01ff".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Only key material is set up; null trust managers and null randomness leave those to the
     * provider's defaults.
     */
    private fun tls(): SSLContext {
        val password = "changeit".toCharArray()
        // The same password opens the store and, in the next line, its private key.
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stubs.keystore")).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    /**
     * Checks every 10 ms for up to 5 s and returns the first frame wsPoll hands back; otherwise it
     * throws IllegalStateException.
     */
    private fun poll(id: Int): ByteArray {
        val end = System.nanoTime() + 5_000_000_000
        while (System.nanoTime() < end) { MultiNative.wsPoll(id)?.let { return it }; Thread.sleep(10) }
        error("no frame")
    }

    @Test fun webSocketEchoesBinaryFramesUntilClosed() {
        server.enqueue(MockResponse().withWebSocketUpgrade(echo))
        // Returns once the upgrade to /ws has finished on the worker, so the status checked next
        // is already 1.
        val id = engine { MultiNative.wsOpen("localhost", server.port, "/ws", false, "", "", 5) }
        assertEquals(1, MultiNative.wsStatus(id))
        assertEquals("/ws", server.takeRequest().path)
        // Nothing has been sent yet, so no frame is queued.
        assertNull(MultiNative.wsPoll(id))
        assertTrue(engine { MultiNative.wsSend(id, byteArrayOf(1, 2, 3), true) })
        assertArrayEquals(byteArrayOf(1, 2, 3), poll(id))
        // After close the id reports -1 and rejects further sends.
        MultiNative.wsClose(id)
        assertEquals(-1, MultiNative.wsStatus(id))
        assertFalse(MultiNative.wsSend(id, byteArrayOf(4), true))
    }

    /**
     * Every request except /ws gets a 401 Digest challenge unless its response field matches
     * MD5(HA1:nonce:nc:cnonce:auth:HA2), where HA1 = MD5(username:brew:secret) and HA2 =
     * MD5(GET:/brew/). A match gets "/ws" as its body, the path the client upgrades next.
     */
    @Test fun brewAnswersTheDigestChallengeThenOpensTheBrewSocket() {
        fun md5(text: String) = hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/ws") return MockResponse().withWebSocketUpgrade(echo)
                // Turns the Authorization header into name to value pairs with optional quotes:
                // nc=00000001 and cnonce="ab" give nc to 00000001 and cnonce to ab.
                val field = Regex("""(\w+)="?([^",]*)"?""").findAll(request.getHeader("Authorization").orEmpty()).associate { it.groupValues[1] to it.groupValues[2] }
                val expected = md5("${md5("${field["username"]}:brew:secret")}:n0nce:${field["nc"]}:${field["cnonce"]}:auth:${md5("GET:/brew/")}")
                return if (field["response"] == expected) MockResponse().setBody("/ws")
                else MockResponse().setResponseCode(401).setHeader("WWW-Authenticate", """Digest realm="brew", nonce="n0nce", qop="auth", algorithm=MD5""")
            }
        }
        // An empty path with the flag set sends the request to /brew/ and logs in with the given
        // user and password.
        val id = engine { MultiNative.wsOpen("localhost", server.port, "", true, "2620001", "secret", 6) }
        assertEquals(1, MultiNative.wsStatus(id)); assertEquals(200, MultiNative.wsHttp(id))
        // Three requests in order: the unauthenticated try, the answered challenge, then the
        // upgrade.
        val (challenged, answered, upgrade) = List(3) { server.takeRequest() }
        assertEquals(listOf("/brew/", "/brew/", "/ws"), listOf(challenged.path, answered.path, upgrade.path))
        assertEquals("Terminal", challenged.getHeader("X-Brew-Mode"))
        assertEquals("brew", upgrade.getHeader("Sec-WebSocket-Protocol"))
        // With the wrong password the answer never matches, so the open fails with status -1 and
        // keeps the 401 as its HTTP code.
        val refused = engine { MultiNative.wsOpen("localhost", server.port, "", true, "2620001", "wrong", 6) }
        assertEquals(-1, MultiNative.wsStatus(refused)); assertEquals(401, MultiNative.wsHttp(refused))
        // Cancelling by the last argument given to wsOpen closes the connection opened earlier
        // with 6.
        MultiNative.wsCancelMode(6)
        assertEquals(-1, MultiNative.wsStatus(id))
    }

    /**
     * crypto takes an algorithm name, a key and the data, and returns the raw bytes that hex
     * formats.
     */
    @Test fun cryptoGivesMacsAndDigests() {
        // RFC 2202 HMAC-SHA1 case 2 and FIPS 180-2's SHA-256 of "abc"; a digest ignores the key.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
            hex(engine { MultiNative.crypto("HmacSHA1", "Jefe".toByteArray(), "what do ya want for nothing?".toByteArray()) }))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            hex(engine { MultiNative.crypto("SHA-256", byteArrayOf(9), "abc".toByteArray()) }))
    }

    /**
     * Each record reads "priority target port"; they are stored out of order so the sorting can be
     * seen.
     */
    @Test fun srvListsTargetsByPriorityWhileTheServiceRuns() {
        SrvDnsServer(53).use { dns ->
            dns.records["_svxreflector._tcp.fm.example"] = listOf("20 b.fm.example 5301", "10 a.fm.example 5300")
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName("127.0.0.3"))) })
            // The record already exists, yet srv answers empty while MultiService is not running.
            assertEquals("", engine { MultiNative.srv("fm.example") })
            val service = Robolectric.buildService(MultiService::class.java).create()
            try {
                // Priority 10 comes before 20, and each target becomes "host port" on its own
                // line.
                assertEquals("a.fm.example 5300\nb.fm.example 5301", engine { MultiNative.srv("fm.example") })
                // A name with no records also gives an empty string.
                assertEquals("", engine { MultiNative.srv("none.example") })
            } finally { service.destroy() }
        }
    }
}

/*
 * Holds one APRS-IS TCP connection. connect() reads the server greeting, sends the login and marks
 * the client verified only when the logresp line confirms the callsign. A background thread then
 * drains server lines, and any read error or end of stream unverifies and closes the client. Once
 * closed, a client stays closed, so reconnecting needs a new instance.
 */
package de.calnenia.ptt

import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/** Authenticated APRS-IS connection; send() refuses to transmit before successful login. */
class AprsClient(
    private val host: String = AprsCodec.HOST,
    private val port: Int = AprsCodec.PORT,
    private val resolve: (String) -> InetAddress = { InetAddress.getByName(it) },
    private val bind: (Socket) -> Unit = {},
) : AutoCloseable {
    // Volatile because the reader thread, connect() and close() may run on different threads.
    @Volatile private var socket: Socket? = null
    private val closed = AtomicBoolean(false)
    private val verified = AtomicBoolean(false)
    @Volatile private var call = ""
    val connected: Boolean get() = verified.get() && !closed.get()

    // The deadline is in milliseconds on the nanoTime clock. Each 1 s socket timeout is swallowed,
    // so the loop re-checks closed and the deadline. Lines stop at 511 characters, each byte
    // becomes one char and a trailing CR is removed.
    private fun line(deadline: Long): String {
        val input = socket?.getInputStream() ?: throw IOException(Language.aprsConnectionClosedMessage())
        val buffer = StringBuilder()
        while (!closed.get() && System.nanoTime() / 1_000_000 < deadline) {
            val next = try { input.read() } catch (_: SocketTimeoutException) { continue }
            if (next < 0) throw EOFException(Language.aprsServerDisconnectedMessage())
            if (next == '\n'.code) return buffer.toString().trimEnd('\r')
            if (buffer.length >= 511) throw IOException(Language.aprsLineTooLongMessage())
            buffer.append(next.toChar())
        }
        throw SocketTimeoutException(Language.noAprsResponseMessage())
    }

    fun connect(config: AprsConfig, version: String) {
        check(!closed.get())
        // The socket is published before connecting, so close() from another thread can abort the
        // blocking connect.
        val candidate = Socket().also { socket = it }
        call = config.callsign
        try {
            val address = resolve(host)
            check(!closed.get())
            bind(candidate)
            candidate.tcpNoDelay = true
            candidate.keepAlive = true
            candidate.soTimeout = 1_000
            candidate.connect(InetSocketAddress(address, port), 8_000)
            // A single 10 s budget covers the greeting and every line up to logresp.
            val deadline = System.nanoTime() / 1_000_000 + 10_000L
            check(line(deadline).startsWith("#")) { Language.invalidAprsGreetingMessage() }
            candidate.getOutputStream().write(AprsCodec.login(config, version).toByteArray(Charsets.US_ASCII))
            candidate.getOutputStream().flush()
            var response: String
            do { response = line(deadline) } while (!response.startsWith("# logresp", ignoreCase = true))
            if (!AprsCodec.verified(response, config.callsign)) throw AprsLoginRejected()
            verified.set(true)
            // Reads with no deadline, so the thread ends only through close() or a read failure,
            // and a failure also unverifies the client.
            Thread({
                try {
                    while (connected) line(Long.MAX_VALUE)
                } catch (_: Exception) {
                    verified.set(false)
                    close()
                }
            }, Language.aprsReceptionLabel()).start()
        } catch (error: Exception) {
            // Any failure, including a login rejection, closes the socket before the error is
            // rethrown.
            close(); throw error
        }
    }

    fun send(packet: String) {
        check(connected) { Language.aprsUnverifiedLabel() }
        val prefix = "$call>APRS,TCPIP*:!"
        val statusPrefix = "$call>APRS,TCPIP*:>"
        // Accepts only position (!) or status (>) packets from the logged-in call that end in
        // CRLF, are at most 512 characters long and are otherwise printable ASCII.
        require((packet.startsWith(prefix) || packet.startsWith(statusPrefix)) &&
            packet.endsWith("\r\n") && packet.length <= 512 &&
            packet.dropLast(2).all { it.code >= 32 && it.code < 127 && it != '\r' && it != '\n' })
        val active = checkNotNull(socket)
        active.getOutputStream().write(packet.toByteArray(Charsets.US_ASCII))
        active.getOutputStream().flush()
    }

    override fun close() {
        closed.set(true); verified.set(false)
        runCatching { socket?.close() }
    }
}

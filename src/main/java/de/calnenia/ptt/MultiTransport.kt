/*
 * Manages numbered WebSocket channels over one shared OkHttp client, and resolves SRV records with
 * a hand-built DNS query. open registers a Channel under a fresh id. With brew it first fetches
 * the WebSocket path from /brew/, answering at most one Digest challenge through digest, then
 * connects and blocks until the socket opens, closes or 12 seconds pass. Callers then use status
 * and http to read state, send to push frames, poll to drain received binary frames, and close or
 * cancel to end channels. All of these share the concurrent channels map and each Channel's
 * volatile fields. srv is independent and parses the DNS reply with readWord and readName.
 */
package de.calnenia.ptt

import android.net.ConnectivityManager
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

object MultiTransport {
    /**
     * Redirects are disabled, so a 3xx answer to the /brew/ GET fails the 200 check in open
     * instead of being followed. The ping interval keeps open WebSockets exercised every 25
     * seconds.
     */
    private val base =
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS).followRedirects(false)
            .followSslRedirects(false).build()
    /**
     * Ids start at 1 and are never reused within the process, so a stale id only finds nothing in
     * channels.
     */
    private val next = AtomicInteger(1)
    private val channels = ConcurrentHashMap<Int, Channel>()

    /**
     * ready is counted down on open, closing, failure, timeout, exception or close, so at most one
     * wait in open ever blocks on it.
     */
    private data class Channel(val mode: Int) {
        @Volatile var state = 0 // 0 connecting, 1 open, -1 closed
        val ready = CountDownLatch(1)
        // Capped at 256 frames; onMessage drops the oldest frame when the queue is full.
        val incoming = LinkedBlockingQueue<ByteArray>(256)
        @Volatile var socket: WebSocket? = null
        @Volatile var call: Call? = null
        // Holds the last HTTP status seen during the brew handshake, or 0 if none ran.
        @Volatile var http = 0
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun hash(algorithm: String, value: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        return hex(digest.digest(value.toByteArray(Charsets.UTF_8)))
    }

    // Builds an RFC 2617/7616 Digest Authorization header. Any value that cannot
    // be carried as a quoted header field is rejected before building the response.
    internal fun digest(
            challenge: String,
            user: String,
            password: String,
            method: String,
            path: String,
    ): String {
        // The 7-character "Digest " prefix is skipped by the substring below.
        require(challenge.startsWith("Digest ", ignoreCase = true))
        // Each match is either a quoted value (group 2, no embedded quotes) or a bare token up to
        // a comma or space (group 3). Keys are lowercased, and associate keeps the last value for
        // a repeated key.
        val parameters =
                Regex("""([A-Za-z0-9_-]+)\s*=\s*(?:"([^"]*)"|([^, ]+))""")
                        .findAll(challenge.substring(7))
                        .associate {
                            it.groupValues[1].lowercase() to
                                    (it.groups[2]?.value ?: it.groupValues[3])
                        }
        val realm = parameters["realm"] ?: error("Digest realm")
        val nonce = parameters["nonce"] ?: error("Digest nonce")
        val algorithm = parameters["algorithm"] ?: "MD5"
        // For example, qop="auth,auth-int" splits into "auth" and "auth-int", so "auth" is chosen.
        // A qop list without "auth" is rejected, and an absent qop yields the legacy response
        // form.
        val qop = parameters["qop"]?.let {
            require("auth" in it.split(',').map(String::trim))
            "auth"
        }
        require(algorithm.uppercase() in setOf("MD5", "SHA-256", "MD5-SESS", "SHA-256-SESS"))
        // These values are echoed inside quoted header fields, so a quote or control character
        // would break the header structure.
        listOf(user, realm, nonce, path).forEach {
            require('"' !in it && it.none { character -> character < ' ' })
        }
        val hashAlgorithm =
                if (algorithm.startsWith("SHA-256", true)) "SHA-256" else "MD5"
        // The client nonce is 16 random bytes, giving 32 hex characters, and is sent as cnonce.
        val clientNonce = ByteArray(16).also(SecureRandom()::nextBytes).let(::hex)
        var secret = hash(hashAlgorithm, "$user:$realm:$password")
        // With a -sess algorithm, HA1 becomes H(H(user:realm:password):nonce:cnonce).
        if (algorithm.endsWith("-sess", true)) {
            secret = hash(hashAlgorithm, "$secret:$nonce:$clientNonce")
        }
        val operation = hash(hashAlgorithm, "$method:$path")
        // The nonce count is always 00000001, since each Authorization header is built for a
        // single request.
        val response =
                if (qop == null) hash(hashAlgorithm, "$secret:$nonce:$operation")
                else hash(hashAlgorithm, "$secret:$nonce:00000001:$clientNonce:$qop:$operation")
        return buildString {
            append("Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\"")
            append(", uri=\"$path\", response=\"$response\", algorithm=$algorithm")
            if (qop != null) append(", qop=auth, nc=00000001, cnonce=\"$clientNonce\"")
            parameters["opaque"]?.let {
                require('"' !in it)
                append(", opaque=\"$it\"")
            }
        }
    }

    /**
     * Blocks the caller for the HTTP handshake and up to 12 more seconds for the socket. It always
     * returns the id; failures show up as status -1, never as an exception.
     */
    fun open(
            host: String,
            port: Int,
            path: String,
            brew: Boolean,
            user: String,
            password: String,
            mode: Int,
    ): Int {
        val id = next.getAndIncrement()
        val channel = Channel(mode)
        // The channel is registered before any network work so that close or cancel from another
        // thread can abort a handshake that is still running.
        channels[id] = channel
        try {
            val resource =
                    HttpUrl.Builder().scheme("https").host(host).port(port).build()
            // With brew, GET /brew/ (answering at most one Digest challenge) yields the WebSocket path.
            var handshake = if (brew) Request.Builder().url(
                    resource.newBuilder().encodedPath("/brew/").build(),
            ).header("User-Agent", "N0CALL-MultiMApp/3.0-Android").header(
                    "X-Brew-Version",
                    "1",
            ).header("X-Brew-Mode", "Terminal").build() else null
            // Without brew, the given path is used directly and no HTTP request is made.
            var socketPath = if (brew) "" else path
            var ready = !brew
            var attempt = 0
            // The loop stops early if close has set state to -1. On attempt 0, a 401 adds the
            // Authorization header and loops again; a second 401 fails the 200 check.
            while (brew && attempt < 2 && channel.state >= 0) {
                val call = base.newCall(handshake!!)
                channel.call = call
                call.execute().use { response ->
                    channel.http = response.code
                    if (response.code == 401 && attempt == 0) {
                        val challenge =
                                response.header("WWW-Authenticate") ?: error("Digest challenge missing")
                        handshake =
                                handshake!!
                                        .newBuilder()
                                        .header(
                                                "Authorization",
                                                digest(
                                                        challenge,
                                                        user,
                                                        password,
                                                        "GET",
                                                        "/brew/",
                                                ),
                                        )
                                        .build()
                        return@use
                    }
                    require(response.code == 200) { "Brew HTTP ${response.code}" }
                    val stream = response.body?.byteStream() ?: error("Brew response missing")
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(512)
                    while (true) {
                        val length = stream.read(buffer)
                        if (length < 0) break
                        // The body is capped at 2048 bytes; a longer body throws, and the catch
                        // below marks the channel closed.
                        require(output.size() + length <= 2048)
                        output.write(buffer, 0, length)
                    }
                    socketPath = String(output.toByteArray(), Charsets.UTF_8).trim()
                }
                // The path must start with exactly one slash and contain no control characters or
                // '#'. This keeps resolve below on the same origin and without a fragment.
                if (socketPath.isNotEmpty()) {
                    ready =
                            socketPath.startsWith('/') &&
                                    !socketPath.startsWith("//") &&
                                    socketPath.all { it >= ' ' && it != '#' }
                    break
                }
                attempt++
            }
            require(ready)
            // A close during the handshake leaves the id closed without opening a socket.
            if (channel.state < 0) return id
            val url = resource.resolve(socketPath) ?: error("WebSocket path")
            // The host, port and HTTPS check rejects any non-brew path that resolves to a
            // different origin.
            require(url.host == host && url.port == port && url.isHttps)
            val builder =
                    Request.Builder().url(url).header(
                            "User-Agent",
                            "N0CALL-MultiMApp/3.0-Android",
                    )
            if (brew) builder.header("X-Brew-Version", "1").header("X-Brew-Mode", "Terminal")
            if (brew) builder.header("Sec-WebSocket-Protocol", "brew")
            channel.socket = base.newWebSocket(builder.build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    channel.state = 1
                    channel.ready.countDown()
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // When offer fails because the queue is full, one old frame is removed and the
                    // new one is offered again.
                    if (!channel.incoming.offer(bytes.toByteArray())) {
                        channel.incoming.poll()
                        channel.incoming.offer(bytes.toByteArray())
                    }
                }

                // Both a peer-initiated close and a failure mark the channel closed and release
                // any wait in open.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    channel.state = -1
                    channel.ready.countDown()
                }

                override fun onFailure(
                        webSocket: WebSocket,
                        throwable: Throwable,
                        response: Response?,
                ) {
                    channel.state = -1
                    channel.ready.countDown()
                }
            })
            // A close or cancel that ran after the state check above found no socket to cancel.
            if (channels[id] !== channel) channel.socket?.cancel()
            // On timeout, the socket is cancelled so that a late onOpen cannot leave a channel
            // running that the caller considers failed.
            if (!channel.ready.await(12, TimeUnit.SECONDS)) {
                channel.state = -1
                channel.socket?.cancel()
            }
        } catch (_: Exception) {
            // Any error in the handshake, the path checks or the socket setup ends here, leaving
            // state -1. The entry stays in channels, so http still reports the last code until
            // close.
            channel.state = -1
            channel.ready.countDown()
        }
        return id
    }

    /**
     * Returns 0 while connecting, 1 when open, and -1 when closed, failed or unknown.
     */
    fun status(id: Int) = channels[id]?.state ?: -1

    fun http(id: Int) = channels[id]?.http ?: 0

    /**
     * Refuses to send when the channel is not open, the frame is over 64 KiB, or more than 1 MiB
     * is already queued in the socket. Text frames decode the bytes as UTF-8.
     */
    fun send(id: Int, data: ByteArray, binary: Boolean): Boolean {
        val channel = channels[id] ?: return false
        return channel.state == 1 && data.size <= 65536 &&
                (channel.socket?.queueSize() ?: 0L) <= 1048576L &&
                if (binary) channel.socket?.send(data.toByteString()) == true
                else channel.socket?.send(String(data, Charsets.UTF_8)) == true
    }

    /**
     * Returns null when the id is unknown or no frame is waiting; it never blocks.
     */
    fun poll(id: Int) = channels[id]?.incoming?.poll()

    /**
     * Cancels both the pending HTTP call and the socket, and counts down ready so a thread waiting
     * in open returns at once.
     */
    fun close(id: Int) {
        channels.remove(id)?.let {
            it.state = -1
            it.call?.cancel()
            it.socket?.cancel()
            it.ready.countDown()
            it.incoming.clear()
        }
    }

    /**
     * The keys are copied into a list first, because close removes entries from the map being
     * filtered.
     */
    fun cancel(mode: Int) =
            channels.filterValues { it.mode == mode }.keys.toList().forEach(::close)

    /**
     * Reads a big-endian 16-bit value; both bytes must lie within the first length bytes.
     */
    private fun readWord(length: Int, bytes: ByteArray, offset: Int): Int {
        require(offset in 0..length - 2)
        return ((bytes[offset].toInt() and 255) shl 8) or (bytes[offset + 1].toInt() and 255)
    }

    /**
     * Decodes a possibly compressed DNS name. It returns the name and the offset just past the
     * name at its original position, not past any jumped-to data.
     */
    private fun readName(
            length: Int,
            bytes: ByteArray,
            initialOffset: Int,
    ): Pair<String, Int> {
        var offset = initialOffset
        val labels = ArrayList<String>()
        var next = -1
        // The limit of 128 steps stops pointer loops; hitting it throws "DNS name".
        repeat(128) {
            require(offset < length)
            val marker = bytes[offset++].toInt() and 255
            if (marker == 0) return labels.joinToString(".") to (if (next < 0) offset else next)
            // A byte with both top bits set is a pointer. For example, C0 0C at offset 30 sets
            // next to 32 and jumps to offset 12. Only the first pointer sets next.
            if (marker and 192 == 192) {
                require(offset < length)
                if (next < 0) next = offset + 1
                offset = ((marker and 63) shl 8) or (bytes[offset].toInt() and 255)
                return@repeat
            }
            // Normal labels are at most 63 bytes and must fit inside the received length.
            require(marker <= 63 && offset + marker <= length)
            labels += String(bytes.copyOfRange(offset, offset + marker), Charsets.US_ASCII)
            offset += marker
        }
        error("DNS name")
    }

    // Looks up the _svxreflector._tcp SRV records with one UDP query to the
    // active network's first DNS server; returns "target port" lines or "".
    fun srv(domain: String): String {
        // The check limits the domain to DNS name characters and 253 characters; any other domain
        // returns "".
        val domainPattern = Regex("[A-Za-z0-9.-]{1,253}")
        return runCatching {
            require(domain.matches(domainPattern))
            val connectivity = MultiService.instance
                    ?.getSystemService(ConnectivityManager::class.java) ?: return ""
            val network = connectivity.activeNetwork ?: return ""
            val dns =
                    connectivity.getLinkProperties(network)?.dnsServers?.firstOrNull()
                            ?: return ""
            // The random query id must be echoed in the reply, so stray datagrams are rejected.
            val identifier = SecureRandom().nextInt(65536)
            val request = ByteArrayOutputStream()
            DataOutputStream(request).use {
                // The header is id, flags with recursion desired, one question, and zero answer,
                // authority and additional counts.
                it.writeShort(identifier); it.writeShort(0x0100); it.writeShort(1)
                repeat(3) { _ -> it.writeShort(0) }
                // An empty label, such as from a trailing dot, fails the 1..63 check, so the whole
                // lookup returns "".
                for (label in "_svxreflector._tcp.$domain".split('.')) {
                    val bytes = label.toByteArray(Charsets.UTF_8)
                    require(bytes.size in 1..63)
                    it.writeByte(bytes.size); it.write(bytes)
                }
                // After the root label come QTYPE 33 (SRV) and QCLASS 1 (IN).
                it.writeByte(0); it.writeShort(33); it.writeShort(1)
            }
            // The socket is bound to the active network, and a 2500 ms timeout makes a silent
            // server end in "".
            DatagramSocket().use { socket ->
                network.bindSocket(socket)
                socket.soTimeout = 2500
                socket.connect(InetSocketAddress(dns, 53))
                socket.send(DatagramPacket(request.toByteArray(), request.size()))
                val response = ByteArray(8192)
                val packet = DatagramPacket(response, response.size)
                socket.receive(packet)
                val length = packet.length
                require(readWord(length, response, 0) == identifier)
                // The mask keeps the response bit and the RCODE, so only error-free responses
                // pass.
                require((readWord(length, response, 2) and 0x800F) == 0x8000)
                val questions = readWord(length, response, 4)
                var offset = 12
                // Each question is skipped as its name plus 4 bytes of type and class.
                repeat(questions) { offset = readName(length, response, offset).second + 4 }
                val records = ArrayList<Triple<Int, String, Int>>()
                // Answers are capped at 128 to bound work on a hostile count.
                val answers = readWord(length, response, 6).coerceAtMost(128)
                repeat(answers) {
                    offset = readName(length, response, offset).second
                    val type = readWord(length, response, offset)
                    // An answer header is type(2), class(2), TTL(4) and RDLENGTH(2), so RDLENGTH
                    // sits at offset 8 and the data starts at offset 10.
                    val size = readWord(length, response, offset + 8)
                    offset += 10
                    require(size >= 0 && offset + size <= length)
                    // SRV data is priority, weight and port (2 bytes each) followed by the target
                    // name, so it needs at least 7 bytes. Targets outside the host-name
                    // characters, and port 0, are skipped.
                    if (type == 33 && size >= 7) {
                        val target = readName(length, response, offset + 6).first
                        val port = readWord(length, response, offset + 4)
                        if (target.matches(Regex("[A-Za-z0-9.-]+")) && port > 0) records +=
                                Triple(readWord(length, response, offset), target, port)
                    }
                    offset += size
                }
                // Records are ordered by priority alone, and weight is not used; for example,
                // priorities 20 and 10 put the priority-10 target first.
                records.sortedBy { it.first }.joinToString("\n") { "${it.second} ${it.third}" }
            }
        }.getOrDefault("")
    }
}

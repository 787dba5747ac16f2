/*
 * Keeps one UDP link to a D-STAR reflector over DExtra, DPlus or DCS, reporting link state,
 * callers, slow data and voice frames through the constructor callbacks. connect() starts a
 * background thread whose receive loop resolves the host, binds and connects a socket, sends link
 * or poll packets on a timer, and handles each reply by protocol until a timeout, refusal,
 * disconnect or error ends it. The caller's thread uses startTransmit(), transmit() and
 * stopTransmit() to send a stream, and disconnect() to end the link. Both sides share the socket,
 * the linked flag and the transmit state under txLock. The finally block resets that state and
 * reports the outcome once.
 */
package de.calnenia.ptt

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * UDP client for DExtra, DPlus (REF) and DCS reflector links.
 *
 * Polls every 3 s (1 s on a linked DPlus link); gives up after 12 s without a link
 * or 30 s without traffic on an established link.
 */
class DExtraClient(
    private val onStatus: (String, Boolean) -> Unit,
    private val onCall: (String) -> Unit,
    private val onVoice: (Int, Int, ByteArray) -> Unit,
    private val id: DStarId,
    private val endpoint: DExtraEndpoint = DExtraEndpoint.DEFAULT,
    private val message: () -> String = { "" },
    private val resolve: (String) -> InetAddress = { InetAddress.getByName(it) },
    private val bindSocket: (DatagramSocket) -> Unit = {},
    private val onFailure: (String, Boolean, Boolean) -> Unit = { _, _, _ -> },
    private val dprs: () -> String? = { null },
    private val onInfo: (RxSlowInfo) -> Unit = {},
    private val onTransmitAllowed: (Boolean) -> Unit = {},
) {

    // Set only while a receive thread runs; disconnect() clears it first so the loop ends and the
    // finally block sees the exit as requested. Each thread gets its own flag, so one that
    // disconnect() ended cannot clear the flag of the thread a later connect() started.
    @Volatile private var running = AtomicBoolean(false)
    // Guards socket, the tx fields and the encoder, and makes changes to linked and readOnly
    // atomic with transmit checks.
    private val txLock = Any()
    // Written under txLock but read without it by the receive loop, hence volatile.
    @Volatile private var linked = false
    @Volatile private var readOnly = false
    private var socket: DatagramSocket? = null
    // Zero means no outgoing stream; any other value is the active stream id.
    private var txStream = 0
    private var txSequence = 0
    // Only DCS and DPlus use this counter; DExtra voice packets never read it.
    private var txCounter = 0
    private var txText = ""
    // Used only under txLock by the transmit methods, while slowDecoder is used only by the
    // receive thread.
    private val slowEncoder = DStarSlowEncoder()
    private val slowDecoder = DStarSlowDecoder()

    // One receive thread runs at a time; since the finally block and disconnect() clear running,
    // connect() can be called again after the link ends.
    fun connect() {
        val flag = synchronized(txLock) { if (running.get()) return; AtomicBoolean(true).also { running = it } }
        Thread({ receive(flag) }, "DExtra").start()
    }

    private fun receive(running: AtomicBoolean) {
        // The defaults describe a plain drop that may be retried; refusal paths clear retry and
        // set linkRefused.
        var status = Language.disconnectedStatus(); var retry = true; var linkRefused = false
        try {
            onStatus("${endpoint.protocolName}${Language.loginInProgressSuffix()}", false)
            val reflector = resolve(endpoint.host)
            // Resolving can block, so a disconnect() issued meanwhile is honoured before a socket
            // is opened.
            if (!running.get()) return
            DatagramSocket().use { localSocket ->
                bindSocket(localSocket)
                if (!running.get()) return
                localSocket.connect(reflector, endpoint.port)
                // The 200 ms timeout wakes the loop even when the reflector is silent, so polls
                // and timeouts keep running.
                localSocket.soTimeout = 200
                synchronized(txLock) { socket = localSocket }
                val start = now()
                val buffer = ByteArray(512)
                var nextPoll = start; var lastRxMillis = start
                var rxStream = 0; var lastVoiceMillis = start
                var dPlusLogged = false
                var dcsPacketCounter = -1
                while (running.get()) {
                    val nowMillis = now()
                    // For example, with no link 12 s after start the loop gives up; once linked,
                    // only 30 s without accepted traffic ends it.
                    val unanswered = nowMillis - start >= 12_000
                    val linkTimedOut = nowMillis - lastRxMillis >= 30_000
                    if ((!linked && unanswered) || (linked && linkTimedOut)) {
                        status = if (linked) "${endpoint.protocolName}${Language.connectionLostSuffix()}"
                        else "Keine ${endpoint.protocolName}${Language.responseFromSuffix()}${endpoint.address}"
                        break
                    }
                    if (nowMillis >= nextPoll) {
                        // DPlus goes connect, then login once the connect echo arrives, then
                        // polls; DCS and DExtra send link requests until linked, then polls.
                        send(localSocket, if (endpoint.isDPlus) if (linked) DPlusPackets.poll() else if (dPlusLogged) DPlusPackets.login(id) else DPlusPackets.connect()
                            else if (endpoint.isDcs) if (linked) DcsPackets.poll(id, endpoint) else DcsPackets.link(id, endpoint) else if (linked) DExtraPackets.poll(id) else DExtraPackets.link(id, endpoint.module))
                        nextPoll = nowMillis + if (endpoint.isDPlus && linked) 1_000 else 3_000
                    }
                    // After 1.8 s without voice the stream is forgotten, so the next header is
                    // announced as a new caller.
                    if (nowMillis - lastVoiceMillis > 1_800) rxStream = 0
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        localSocket.receive(packet)
                        val data = buffer.copyOf(packet.length)
                        if (endpoint.isDPlus) {
                            // The 3 s delay gives the reflector time to answer the login before
                            // the timer sends it again.
                            if (!linked && DPlusPackets.isConnect(data)) { send(localSocket, DPlusPackets.login(id)); dPlusLogged = true; nextPoll = now() + 3_000; continue }
                            if (!linked && dPlusLogged && DPlusPackets.reply(data) != null) {
                                val reply = DPlusPackets.reply(data)
                                // OKRO links receive-only and blocks startTransmit(); OKRW allows
                                // sending.
                                if (reply == "OKRO" || reply == "OKRW") { lastRxMillis = now(); synchronized(txLock) { readOnly = reply == "OKRO"; linked = true }; onTransmitAllowed(!readOnly); onStatus("${Language.connectedStatusPrefix()}${endpoint.name}${if (readOnly) Language.receiveOnlySuffix() else ""}", true); send(localSocket, DPlusPackets.poll()); nextPoll = now() + 1_000; continue }
                                if (reply == "BUSY") { status = "${endpoint.name}${Language.serverBusySuffix()}"; break }
                                // Any other reply after login counts as a final refusal.
                                status = "${endpoint.name}${Language.loginRejectedRegistrationSuffix()}"; retry = false; linkRefused = true; break
                            }
                            if (DPlusPackets.isDisconnect(data)) { status = "${endpoint.name}${Language.serverDisconnectedSuffix()}"; retry = false; break }
                            if (linked && DPlusPackets.isPoll(data)) { lastRxMillis = now(); continue }
                            if (linked) {
                                val dstar = DPlusPackets.unwrap(data)
                                if (dstar == null) continue
                                if (DExtraPackets.matches(dstar, 56, 16)) {
                                    val stream = DExtraPackets.stream(dstar); val caller = DPlusPackets.receivedCall(dstar, endpoint)
                                    // A new stream id resets the slow-data decoder and clears the
                                    // shown info before the caller is reported.
                                    if (caller != null && stream != 0 && !isTransmitting()) { lastRxMillis = now(); if (stream != rxStream) { slowDecoder.reset(caller); rxStream = stream; onInfo(RxSlowInfo()); onCall(caller); lastVoiceMillis = lastRxMillis; continue }; lastVoiceMillis = lastRxMillis }
                                    continue
                                }
                                // Voice frames count only if they belong to the stream announced
                                // by the last header.
                                if (DExtraPackets.matches(dstar, 27, 32) && rxStream != 0 && DExtraPackets.stream(dstar) == rxStream) {
                                    if (isTransmitting()) { rxStream = 0; continue }
                                    // Bit 0x40 of byte 14 ends the stream; the frame's audio is
                                    // dropped.
                                    if (dstar[14].toInt() and 0x40 != 0) { rxStream = 0; continue }
                                    val sequence = dstar[14].toInt() and 0xFF
                                    // Valid sequences run 0 to 20, matching the 21-frame cycle
                                    // used on send.
                                    if (sequence > 20) continue
                                    // Bytes 24 to 26 carry slow data and bytes 15 to 23 the nine
                                    // voice bytes.
                                    lastRxMillis = now(); slowDecoder.accept(sequence, dstar.copyOfRange(24, 27))?.let(onInfo)
                                    onVoice(rxStream, sequence, dstar.copyOfRange(15, 24)); lastVoiceMillis = lastRxMillis
                                }
                            }
                            continue
                        }
                        if (endpoint.isDcs) {
                            // Checked before the acknowledgement so a linked unlink reply ends the
                            // loop without retry.
                            if (linked && DcsPackets.unlinked(data, id, endpoint)) { status = "${endpoint.name}${Language.serverDisconnectedSuffix()}"; retry = false; break }
                            val result = DcsPackets.acknowledgement(data, id, endpoint)
                            if (result == "NAK") { status = "${endpoint.name}${Language.loginRejectedSuffix()}"; retry = false; linkRefused = true; break }
                            if (result == "ACK" || DcsPackets.linkedPoll(data, id, endpoint)) {
                                lastRxMillis = now()
                                if (!linked) { synchronized(txLock) { linked = true }; onStatus("${Language.connectedStatusPrefix()}${endpoint.name}", true) }
                                continue
                            }
                            // The reflector polls us; answer with our own poll.
                            if (linked && DcsPackets.reflectorPoll(data, endpoint)) {
                                lastRxMillis = now()
                                send(localSocket, DcsPackets.poll(id, endpoint))
                                continue
                            }
                            // Before the link any unrecognised packet is ignored.
                            if (!linked) continue
                            val dcs = DcsPackets.receive(data, endpoint) ?: continue
                            lastRxMillis = now()
                            // Incoming audio is dropped while transmitting, and the stream is
                            // forgotten so it is announced again afterwards.
                            if (isTransmitting()) { rxStream = 0; continue }
                            if (dcs.stream != rxStream) {
                                // An end packet of an unknown stream is skipped so no caller is
                                // announced for it.
                                if (dcs.end) continue
                                rxStream = dcs.stream; slowDecoder.reset(dcs.call); onInfo(RxSlowInfo()); onCall(dcs.call); dcsPacketCounter = -1
                            }
                            // Drop repeated or out-of-order packets (24-bit wrapping counter).
                            if (dcsPacketCounter >= 0) {
                                // For example, counter 1 after 0xFFFFFE gives delta 3 and is kept;
                                // 5 after 10 gives 0xFFFFFB and is dropped, as is a repeat with
                                // delta 0.
                                val delta = (dcs.counter - dcsPacketCounter) and 0xFFFFFF
                                if (delta == 0 || delta >= 0x800000) continue
                            }
                            // End packets still advance the counter so a late duplicate of them is
                            // dropped too.
                            dcsPacketCounter = dcs.counter; lastVoiceMillis = now()
                            if (dcs.end) {
                                rxStream = 0; continue
                            }
                            slowDecoder.accept(dcs.sequence, dcs.slow)?.let(onInfo)
                            onVoice(dcs.stream, dcs.sequence, dcs.ambe)
                            continue
                        }
                        // ACK both confirms the link request and, once linked, answers polls.
                        val reply = DExtraPackets.acknowledgement(data, id, endpoint.module); if (reply == "ACK") { lastRxMillis = now(); if (!linked) { synchronized(txLock) { linked = true }; onStatus("${Language.connectedStatusPrefix()}${endpoint.name}", true) }; continue }
                        if (reply == "NAK") { status = "${endpoint.name}${Language.loginRejectedSuffix()}"; retry = false; linkRefused = true; break }
                        // Any 9-byte datagram on a linked DExtra link only refreshes the link
                        // timer.
                        if (linked && data.size == 9) { lastRxMillis = now(); continue }
                        // Either the ASCII text or 11 bytes starting with ten spaces count as an
                        // unlink from the reflector.
                        if (linked && (String(data, Charsets.US_ASCII) == "DISCONNECTED" || (data.size == 11 && data.take(10).all { it == ' '.code.toByte() }))) { status = "${endpoint.name}${Language.serverDisconnectedSuffix()}"; retry = false; break }
                        if (linked && DExtraPackets.matches(data, 56, 16)) {
                            val stream = DExtraPackets.stream(data); val caller = DExtraPackets.receivedCall(data, endpoint.module)
                            // The caller is announced only once per stream id and never while
                            // transmitting.
                            if (caller != null && stream != 0 && stream != rxStream && !isTransmitting()) { slowDecoder.reset(caller); onInfo(RxSlowInfo()); onCall(caller); rxStream = stream }
                            if (stream == rxStream) lastVoiceMillis = now(); continue
                        }
                        if (linked && DExtraPackets.matches(data, 27, 32) && rxStream != 0 && DExtraPackets.stream(data) == rxStream) {
                            if (isTransmitting()) { rxStream = 0; continue }
                            if (data[14].toInt() and 0x40 != 0) { rxStream = 0; continue }
                            // Same end-bit and sequence rules as on DPlus, applied to the
                            // unwrapped packet.
                            val sequence = data[14].toInt() and 0xFF; if (sequence > 20) continue
                            lastVoiceMillis = now(); slowDecoder.accept(sequence, data.copyOfRange(24, 27))?.let(onInfo)
                            onVoice(rxStream, sequence, data.copyOfRange(15, 24)); lastRxMillis = lastVoiceMillis
                        }
                    } catch (timeout: SocketTimeoutException) {
                        // No packet within the socket timeout; poll and check timeouts again.
                    }
                }
            }
        }
        catch (exception: Exception) { if (running.get()) { status = "${endpoint.protocolName}${Language.errorSuffix()}${exception.localizedMessage ?: exception.javaClass.simpleName}" } }
        finally {
            // wasRunning is false when disconnect() ended the loop, so onFailure fires only for
            // exits the loop caused itself. A thread that a later connect() replaced leaves the
            // shared state and the status to its successor.
            val wasRunning = running.getAndSet(false)
            val current = synchronized(txLock) { (this.running === running).also { if (it) { linked = false; socket = null; txStream = 0 } } }
            if (current) onStatus(status, false)
            if (wasRunning) onFailure(status, retry, linkRefused)
        }
    }

    // Fails while unlinked, receive-only, stopped or already sending; on success the stream is
    // ready for transmit().
    fun startTransmit(): Boolean = synchronized(txLock) {
        val localSocket = socket ?: return false
        if (!linked || readOnly || !running.get() || txStream != 0) return false
        // The id ranges 1 to 0xFFFF because 0 marks the idle state.
        val stream = Random.nextInt(1, 0x10000)
        val header = DExtraPackets.header(stream, id, endpoint)
        // The header goes out five times on DExtra and DPlus; DCS sends no separate header here.
        if (!endpoint.isDcs) repeat(5) { send(localSocket, if (endpoint.isDPlus) DPlusPackets.wrap(header) else header) }
        txStream = stream; txSequence = 0; txCounter = 0; slowEncoder.reset(); txText = message(); return true
    }

    fun transmit(ambe: ByteArray): Unit = synchronized(txLock) {
        val localSocket = socket ?: return
        if (!linked || txStream == 0) return
        // A new non-blank message takes effect only at sequence 0, so one cycle of slow data
        // carries one text; a blank message applies at once.
        val text = message(); if (txSequence == 0 || text.isBlank()) txText = text
        val slow = slowEncoder.chunk(txSequence, txText, dprs())
        // From the second cycle on, DPlus repeats the wrapped header at every sequence 0.
        if (endpoint.isDPlus && txSequence == 0 && txCounter > 0) send(localSocket, DPlusPackets.wrap(DExtraPackets.header(txStream, id, endpoint)))
        if (endpoint.isDPlus) txCounter += 1
        // DCS post-increments txCounter inside the call; DPlus already counted this frame above.
        val packet = if (endpoint.isDcs) DcsPackets.voice(txStream, txSequence, txCounter++, ambe, slow, id, endpoint, txText) else if (endpoint.isDPlus) DPlusPackets.wrap(DExtraPackets.voice(txStream, txSequence, ambe, txText, slow)) else DExtraPackets.voice(txStream, txSequence, ambe, txText, slow)
        // The sequence cycles 0 to 20, for example 20 is followed by 0.
        send(localSocket, packet); txSequence = (txSequence + 1) % 21
    }

    fun stopTransmit() = synchronized(txLock) { endTransmission() }

    // running is cleared first so the receive loop stops and its finally block skips onFailure.
    fun disconnect() = synchronized(txLock) {
        running.set(false); val localSocket = socket
        if (localSocket != null) {
            endTransmission()
            // DPlus always sends its disconnect, even before login finishes; the other protocols
            // unlink only if linked, and send errors are ignored.
            if (linked || endpoint.isDPlus) runCatching { send(localSocket, if (endpoint.isDPlus) DPlusPackets.disconnect() else if (endpoint.isDcs) DcsPackets.link(id, endpoint, unlink = true) else DExtraPackets.link(id, endpoint.module, unlink = true)) }
            localSocket.close()
        }
        linked = false
    }

    // Lets the receive thread drop incoming voice while an outgoing stream is active.
    private fun isTransmitting(): Boolean = synchronized(txLock) { txStream != 0 }

    // Callers hold txLock; any send failure is swallowed and txStream is still reset.
    private fun endTransmission() {
        val localSocket = socket
        if (localSocket != null && txStream != 0) runCatching {
            send(localSocket, if (endpoint.isDcs) {
                val eot = DExtraPackets.end(txStream, txSequence)
                // DCS reuses the nine voice bytes of the DExtra end packet and fixed slow-data
                // bytes, marked as the stream end.
                DcsPackets.voice(txStream, txSequence, txCounter++, eot.copyOfRange(15, 24),
                    byteArrayOf(0x55, 0x55, 0x55), id, endpoint, txText, end = true)
            } else if (endpoint.isDPlus) DPlusPackets.end(txStream, txSequence) else DExtraPackets.end(txStream, txSequence))
        }
        txStream = 0
    }

    private fun send(localSocket: DatagramSocket, data: ByteArray) { localSocket.send(DatagramPacket(data, data.size)) }
    // nanoTime gives monotonic milliseconds, so wall-clock changes do not affect polls or
    // timeouts.
    private fun now() = System.nanoTime() / 1_000_000
}

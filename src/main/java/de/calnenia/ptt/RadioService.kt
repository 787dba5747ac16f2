/*
 * Runs a radio session as an Android foreground service. An ACTION_CONNECT start parses a station
 * ID and endpoint, goes foreground and hands connection attempts to ConnectionRecovery, which
 * calls connect for the network it picks. Each DExtraClient captures a clientGeneration value, and
 * each transmission captures a pttGeneration value, so callbacks from a replaced client or an
 * ended press are dropped. Callbacks from worker threads post to the main handler before calling
 * update, which stores the new State, plays link sounds, publishes APRS station status and informs
 * the one listener. Blocking socket and audio calls run on the controls executor, and signal plans
 * run on signalWorker.
 */
package de.calnenia.ptt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Network
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import de.calnenia.ptt.codec.NativeAmbeCodec
import java.net.UnknownHostException
import java.util.concurrent.Executors

// Foreground service that holds the DExtra connection, wake lock, transmit state and audio bridge.
class RadioService : Service() {
    /**
     * Immutable snapshot of the session; every change builds a copy and passes it through update,
     * so listeners always receive a whole State.
     */
    data class State(
        val status: String = Language.disconnectedStatus(),
        val active: Boolean = false,
        val linked: Boolean = false,
        val transmitAllowed: Boolean = true,
        val endpoint: DExtraEndpoint = DExtraEndpoint.DEFAULT,
        val id: DStarId? = null,
        val caller: String = "—",
        val rxActivity: Long = 0,
        val rxInfo: RxSlowInfo = RxSlowInfo(),
        val micReady: Boolean = false,
        val level: Float? = null,
        val levelDirection: RadioDirection? = null,
        val transmitting: Boolean = false,
        val signal: String? = null,
        val error: String = "",
    )

    /**
     * Bound clients get the service object itself and call its public methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: RadioService get() = this@RadioService
    }
    override fun onBind(intent: Intent): LocalBinder = LocalBinder()

    /**
     * Handler for the main looper; callbacks from client, audio and executor threads post here
     * before reading or replacing state.
     */
    private val main = Handler(Looper.getMainLooper())

    // Socket blocking must not touch Android's main thread.
    private val controls = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from controls so a long signal plan never delays connect, disconnect or PTT
     * tasks; shutdownNow in onDestroy interrupts a running plan.
     */
    private val signalWorker = Executors.newSingleThreadExecutor()
    /**
     * Only one observer is kept; observe replaces it.
     */
    private var listener: ((State) -> Unit)? = null
    /**
     * Volatile because client lambdas such as dprs read it off the main thread.
     */
    @Volatile private var state = State()
    /**
     * Null when the codec failed to load or after onDestroy; posted audio callbacks check it and
     * drop late events.
     */
    @Volatile private var audio: RadioAudio? = null
    private lateinit var linkSounds: LinkSounds

    private lateinit var recovery: ConnectionRecovery<Network>
    private var networkWatcher: DefaultNetworkWatcher? = null
    private var client: DExtraClient? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var foreground = false
    private var microphoneAllowed = false
    /**
     * Incremented by connect and closeConnectionForRecovery. A callback whose captured value
     * differs is stale: connect sets it to 3, recovery closes it to 4, and a late onFailure
     * carrying 3 is ignored.
     */
    @Volatile private var clientGeneration = 0
    /**
     * Read by the client's message lambda on its own thread.
     */
    @Volatile private var placeMessage: PlaceMessage? = null
    @Volatile private var dprsEnabled = false
    @Volatile private var dprsFix: AprsFix? = null

    // This generation belongs to the local transmit press rather than the DExtra stream.
    @Volatile private var pttGeneration = 0

    /**
     * Falls back to a label when no audio engine exists.
     */
    fun receiveDiagnostics(): String = audio?.receiveDiagnostics() ?: Language.audioNotReadyMessage()

    override fun onCreate() {
        // linkSounds must exist before the first update, because update plays link sounds.
        super.onCreate(); AppShutdown.started("radio"); linkSounds = LinkSounds(this)
        // schedule returns a cancel function that removes the posted runnable. open does
        // nothing while no station ID is set. waiting marks the link down, clears the level and
        // refreshes the notification only while the service is in the foreground.
        recovery = ConnectionRecovery(
            schedule = { delay, action ->
                val runnable = Runnable(action)
                main.postDelayed(runnable, delay); { main.removeCallbacks(runnable) }
            },
            close = ::closeConnectionForRecovery,
            open = { network, token -> state.id?.let { id -> connect(state.endpoint, id, network, token) } },
            waiting = { status -> update(state.copy(status = status, linked = false, level = null, levelDirection = null)); if (foreground) notifications.notify(NOTIFICATION_ID, notification(status, state.endpoint)) },
        )
        // The watcher reads state.active and forwards network changes to recovery.
        networkWatcher = DefaultNetworkWatcher(this, main, shouldPoll = { state.active }) { network, routeChanged -> recovery.networkChanged(network, routeChanged) }
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, Language.radioServiceNotificationTitle(), NotificationManager.IMPORTANCE_LOW),
        )

        // Without the AMBE codec no audio engine is created; the error is shown instead.
        val codec = NativeAmbeCodec.createOrNull()
        // Returning here leaves audio null, so pressPtt and sendPlan return early and micReady
        // stays false.
        if (codec == null) {
            state = state.copy(error = Language.couldNotLoadAmbeMessage())
            return
        }
        val audio = RadioAudio(codec, RxAudioFocus(this), { ready ->
            main.post {
                // onCreate runs on the main thread, so this.audio is assigned before any of these
                // posted blocks run; null here means the service has been torn down.
                if (this.audio == null) return@post
                if (!ready) releasePtt()
                // The microphone counts as ready only when the engine reports ready and the user
                // has allowed it.
                update(state.copy(micReady = ready && microphoneAllowed))
            }
        }, { direction, level ->
            main.post {
                if (this.audio == null || !state.linked) return@post
                // Only levels for the current direction are shown. While transmitting, a TX level
                // of 0.4 sets level 0.4 with direction TX, a later TX null clears both, and RX
                // events are ignored.
                val expected = if (state.transmitting) RadioDirection.TX else RadioDirection.RX
                if (direction == expected && (level != null || state.levelDirection == direction))
                    update(state.copy(level = level, levelDirection = direction.takeIf { level != null }))
            }
        }, { error -> main.post {
            if (this.audio == null) return@post
            if (error.isNotBlank()) releasePtt()
            // A non-blank error is always shown. A blank one clears the shown error only if that
            // error is an audio-output message.
            if (error.isNotBlank() || state.error.startsWith(Language.audioOutputLabel())) update(state.copy(error = error))
        } })
        audio.start(); this.audio = audio
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (AppShutdown.exiting) { stopSelf(startId); return START_NOT_STICKY }
        if (intent == null) { stopSelf(startId); return START_NOT_STICKY }
        when (intent.action) {
            ACTION_DISCONNECT -> { disconnect(); return START_NOT_STICKY }
            ACTION_CONNECT -> Unit
            else -> { stopSelf(startId); return START_NOT_STICKY }
        }
        // A second connect while active is ignored and keeps the current endpoint and ID.
        if (state.active) return START_NOT_STICKY
        // A start without a valid station ID is rejected.
        val id = runCatching { DStarId.parse(intent.getStringExtra(EXTRA_ID) ?: "") }.getOrNull()
        if (id == null) { stopSelf(startId); return START_NOT_STICKY }
        val defaults = DExtraEndpoint.DEFAULT
        // Missing host, port, reflector or module extras fall back to DExtraEndpoint.DEFAULT.
        val endpoint = DExtraEndpoint.parse(
            intent.getStringExtra("host") ?: defaults.host,
            intent.getIntExtra("port", defaults.port),
            intent.getStringExtra("reflector") ?: defaults.reflector,
            intent.getStringExtra("module") ?: defaults.module.toString(),
        )
        // The service goes foreground before recovery starts, so the connection is held while the
        // app is in the background.
        startForeground(NOTIFICATION_ID, notification("Verbindungsaufbau …", endpoint), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        foreground = true; update(state.copy(active = true, linked = false, endpoint = endpoint, id = id, error = ""))
        // Refreshing the watcher first gives recovery the current network.
        networkWatcher?.refresh(); recovery.start()
        return START_NOT_STICKY
    }

    /**
     * The new observer is called at once with the current state; passing null detaches it.
     */
    fun observe(observer: ((State) -> Unit)?) { listener = observer; observer?.invoke(state) }
    fun setPlaceMessage(value: PlaceMessage?) { placeMessage = value }
    /**
     * The fix is stored only while DPRS is enabled, so disabling DPRS also drops the fix.
     */
    fun setDprs(enabled: Boolean, fix: AprsFix?) { dprsEnabled = enabled; dprsFix = fix.takeIf { enabled } }
    fun setDprsFix(fix: AprsFix?) { dprsFix = fix.takeIf { dprsEnabled } }
    fun setOutput(volume: Float, muted: Boolean) { linkSounds.setOutput(volume, muted); audio?.let { it.setVolume(volume); it.setMuted(muted) } }
    fun setTone(transmit: ToneSettings, receive: ToneSettings) { audio?.let { it.setTransmitTone(transmit); it.setReceiveTone(receive) } }

    /**
     * Disabling ends any press and clears micReady. Enabling does not set micReady; the engine's
     * readiness callback does.
     */
    fun enableMicrophone(enabled: Boolean) {
        microphoneAllowed = enabled
        if (!enabled) { releasePtt(); update(state.copy(micReady = false)) }
        audio?.setMicrophoneEnabled(enabled)
    }

    fun changeId(id: DStarId) {
        if (!state.active || state.id == id) return
        // Ends any transmission and restarts recovery, whose open reconnects with the new ID.
        releasePtt(); update(state.copy(id = id)); recovery.start()
    }

    private fun connect(endpoint: DExtraEndpoint, id: DStarId, network: Network, connectionToken: Int) {
        // Transmit is blocked until the link is up. Caller, slow info and level are reset for the
        // new client.
        val generation = ++clientGeneration
        update(state.copy(status = "Verbindungsaufbau …", active = true, linked = false, transmitAllowed = false, endpoint = endpoint, id = id, caller = "—", rxInfo = RxSlowInfo(), level = null, levelDirection = null))
        notifications.notify(NOTIFICATION_ID, notification("Verbindungsaufbau …", endpoint))
        // Per-client cache used by dprs, so a DPRS packet is rebuilt only when the fix
        // changes.
        var slowDataFix: AprsFix? = null
        var slowDataPacket: String? = null
        // message is empty when no place message is set or neither location permission is
        // granted. dprs yields null unless DPRS is on, a microphone transmission
        // (signal null) is active, location is permitted and the fix is usable. Host lookup and
        // sockets are bound to the network recovery chose.
        val client = DExtraClient(
            { status, linked ->
                main.post {
                    if (clientGeneration != generation) return@post
                    // On link, DPlus endpoints keep the value set by onTransmitAllowed, and other
                    // endpoints allow transmit. Unlinked statuses ending in "…" are shown as
                    // progress; a closed connection reaches recovery through onFailure instead.
                    if (linked) { recovery.linked(connectionToken); holdWakeLock(); update(state.copy(status = status, linked = true, transmitAllowed = if (endpoint.isDPlus) state.transmitAllowed else true)); notifications.notify(NOTIFICATION_ID, notification(status, endpoint)) }
                    else if (status.endsWith("…")) update(state.copy(status = status, linked = false))
                }
            },
            { caller -> main.post {
                // rxActivity counts new callers, and slow info is reset for each one.
                if (clientGeneration == generation) update(state.copy(caller = caller, rxActivity = state.rxActivity + 1, rxInfo = RxSlowInfo()))
            } },
            { streamId, sequence, frame -> if (clientGeneration == generation) audio?.receive(streamId, sequence, frame) },
            id, endpoint,
            message = {
                val source = placeMessage
                if (source == null || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ""
                else source.current(SystemClock.elapsedRealtime()).orEmpty()
            },
            resolve = { host -> network.getAllByName(host).firstOrNull() ?: throw UnknownHostException(host) },
            bindSocket = { socket -> network.bindSocket(socket) },
            onFailure = { message, retryable, rejected -> main.post { if (clientGeneration == generation) recovery.failed(connectionToken, message, retryable, rejected) } },
            dprs = {
                val now = SystemClock.elapsedRealtime(); val value = dprsFix
                val locationDenied = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                // The packet is rebuilt only when the fix changes.
                if (!dprsEnabled || !state.transmitting || state.signal != null || locationDenied || value == null || !value.usable(now)) null
                else if (value != slowDataFix) { slowDataFix = value; slowDataPacket = DprsCodec.packet(id, value, now, BuildConfig.VERSION_NAME); slowDataPacket }
                else slowDataPacket
            },
            onInfo = { info -> main.post { if (clientGeneration == generation) update(state.copy(rxInfo = info)) } },
            onTransmitAllowed = { allowed -> main.post { if (clientGeneration == generation) update(state.copy(transmitAllowed = allowed)) } },
        ).also { this.client = it }
        // The generation is checked again because a recovery close may run before this queued
        // task; leftover receive audio is cleared before connecting.
        controls.execute { if (clientGeneration == generation) { audio?.clearReceive(); client.connect() } }
    }

    private fun closeConnectionForRecovery() {
        // Bumping the generation first makes the old client's callbacks stale before it is
        // disconnected on the control thread.
        ++clientGeneration; releasePtt(); val old = client; client = null
        controls.execute { old?.disconnect(); audio?.clearReceive() }
        update(state.copy(caller = "—", linked = false, rxInfo = RxSlowInfo(), level = null, levelDirection = null))
    }

    fun disconnect(message: String = Language.disconnectedStatus()) {
        // Stops recovery and drops the wake lock before the state is marked inactive.
        recovery.stop(); wakeLock?.let { if (it.isHeld) it.release() }; wakeLock = null
        update(state.copy(status = message, active = false, linked = false, caller = "—", rxInfo = RxSlowInfo(), level = null, levelDirection = null))
        if (foreground) { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false }
        stopSelf()
    }

    /**
     * Returns false when transmission cannot start; see sendPlan.
     */
    fun sendSignal(signal: TransmitSignal): Boolean = sendPlan(signal.title, SignalPlans.make(signal))

    // Speech is also played back locally through a speaker monitor.
    fun sendSpeech(pcm: ShortArray): Boolean = sendPlan("SOS", SignalPlan.speech(pcm), monitor = true)

    /**
     * Refuses while unlinked, transmit-blocked, already transmitting or exiting. The plan
     * continues only while both captured generations match, so a release, a new press or a
     * reconnect stops it.
     */
    private fun sendPlan(label: String, plan: SignalPlan, monitor: Boolean = false): Boolean {
        val client = client ?: return false
        val audio = audio ?: return false
        if (!state.linked || !state.transmitAllowed || state.transmitting || AppShutdown.exiting) return false
        val pressGeneration = ++pttGeneration; val connectionGeneration = clientGeneration
        update(state.copy(level = null, levelDirection = RadioDirection.TX, transmitting = true, signal = label, error = ""))
        signalWorker.execute {
            // Warnings are shown only while this press is still current.
            val reportWarning: (String) -> Unit = { warning -> main.post { if (this.audio != null && pttGeneration == pressGeneration) update(state.copy(error = Language.sosSpeakerPrefix() + warning + Language.transmissionContinuesSuffix())) } }
            try {
                // A speaker monitor that cannot be created is reported like any other monitor warning.
                val monitor = if (monitor) runCatching { SpeakerMonitor(this, reportWarning) }.onFailure { reportWarning(it.message ?: Language.unavailableLabel()) }.getOrNull() else null
                // Blocks signalWorker until the plan finishes or its condition turns false.
                audio.transmitSignal(client, plan, monitor) { pttGeneration == pressGeneration && clientGeneration == connectionGeneration }
            } catch (_: InterruptedException) {
                // Restores the interrupt flag set by shutdownNow.
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                main.post { if (this.audio != null && pttGeneration == pressGeneration) update(state.copy(error = Language.toneSequenceCancelledPrefix() + error.localizedMessage)) }
            } finally {
                // Releases only if this press is still current, so a newer press is not cut off.
                main.post { if (this.audio != null && pttGeneration == pressGeneration) releasePtt() }
            }
        }
        return true
    }

    fun pressPtt() {
        val client = client ?: return
        val audio = audio ?: return
        if (!state.linked || !state.transmitAllowed || !state.micReady || !microphoneAllowed || state.transmitting) return
        // Captured so a release during the chirp stops both the chirp and the start of
        // transmission.
        val generation = ++pttGeneration
        update(state.copy(level = null, levelDirection = null, transmitting = true))
        controls.execute {
            val requestStillCurrent = { pttGeneration == generation }
            if (requestStillCurrent()) audio.playTransmitChirp(requestStillCurrent)
            // A false result or an exception from startTransmit ends the press and shows an error,
            // unless the press was already replaced.
            if (requestStillCurrent() && runCatching { audio.startTransmit(client) }.getOrNull() != true) main.post { if (this.audio != null && pttGeneration == generation) { releasePtt(); update(state.copy(error = Language.couldNotStartTransmissionMessage())) } }
        }
    }

    fun releasePtt() {
        // Does nothing when idle. Bumping pttGeneration cancels a pending chirp, startTransmit or
        // signal plan; terminateStream is true only for microphone transmissions.
        if (!state.transmitting) return
        ++pttGeneration; val audio = audio; val terminateStream = state.signal == null
        controls.execute { audio?.stopTransmit(terminateStream) }
        update(state.copy(level = null, levelDirection = null, transmitting = false, signal = null))
    }

    /**
     * The link transition is taken from the old and new linked flags before state is replaced, so
     * a sound plays only when linked changes.
     */
    private fun update(next: State) { val linkChanged = LinkTransition.between(state.linked, next.linked); state = next; AprsRuntime.setRadioStatus(AprsCodec.stationStatus(next.linked, next.endpoint.name)); linkChanged?.let(linkSounds::play); listener?.invoke(next) }
    /**
     * Acquired once on the first link without a timeout; only disconnect releases it.
     */
    private fun holdWakeLock() { if (wakeLock != null) return; wakeLock = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EXAMPLE:Empfang").also { it.acquire() } }
    private fun notification(status: String, endpoint: DExtraEndpoint): Notification {
        // Request codes 0 and 1 keep the two PendingIntents apart; the close action reaches
        // onStartCommand as ACTION_DISCONNECT.
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val close = PendingIntent.getService(this, 1, Intent(this, RadioService::class.java).setAction(ACTION_DISCONNECT), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("EXAMPLE MultiMApp · ${endpoint.name}").setContentText(status).setContentIntent(open)
            .addAction(Notification.Action.Builder(null, Language.disconnectButtonLabel(), close).build())
            .setOnlyAlertOnce(true).setOngoing(true).build()
    }
    /**
     * Looked up again on each access.
     */
    private val notifications get() = getSystemService(NotificationManager::class.java)
    // Outer resources are released immediately; the audio engine is closed on the control thread.
    override fun onDestroy() {
        // Clearing audio first makes every queued main-thread callback ignore itself. Closing on
        // controls runs after the stop and disconnect tasks already queued.
        listener = null; networkWatcher?.close(); networkWatcher = null; disconnect(); val audio = audio; this.audio = null
        controls.execute { try { audio?.close() } finally { main.post { AppShutdown.stopped("radio") } } }
        // shutdownNow interrupts a running plan; shutdown lets the queued audio close finish.
        signalWorker.shutdownNow(); controls.shutdown(); linkSounds.closeAfterPlayback(); super.onDestroy()
    }
    companion object {
        const val ACTION_CONNECT = "de.example.ptt.CONNECT"
        const val EXTRA_ID = "dstarId"; const val EXTRA_NUMBER = "dstarStationNumber"
        /**
         * The same notification ID is used by startForeground and notify, so status updates
         * replace the ongoing notification.
         */
        private const val CHANNEL = "dextra"; private const val ACTION_DISCONNECT = "de.example.ptt.DISCONNECT"; private const val NOTIFICATION_ID = 271
    }
}

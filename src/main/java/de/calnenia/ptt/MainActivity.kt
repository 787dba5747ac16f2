/*
 * The D-STAR screen. onCreate builds the face (SpecialRadioLayout over a RadioHousing body, with
 * the PTT button handed in), binds RadioService and renders every State it reports, asks for the
 * microphone and starts the PTT, location, APRS and SOS helpers. specialKey runs each keypad key:
 * dialogs for server, login, audio, volume, dashboard, GPS, APRS, PTT, menu, SOS and info, and direct
 * service calls for connect, mute, volume, module and the 73/ALARM signals. Settings live in the
 * activity's preferences. A one-second tick re-renders, so the RX pages rotate and the backlight
 * dims after a minute without touch, key or radio activity.
 */
package de.calnenia.ptt

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import kotlin.math.roundToInt

/**
 * The activity keeps local copies of the last State, the saved endpoint, tones, place text and own
 * fix. It reaches the service only through the nullable service field, so every call uses ?. and
 * does nothing before binding or after close.
 */
class MainActivity : Activity() {
    /**
     * Main-thread handler for the one-second render tick and the delayed SOS hold check; close
     * removes both.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * getPreferences gives this activity its own private preference file; the getters below and
     * every dialog read and write it.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var ptt: Button
    private lateinit var layout: SpecialRadioLayout
    private lateinit var hardware: HardwarePttController
    private lateinit var ble: BlePttController
    private lateinit var location: LocationPlaceController
    private lateinit var aprs: AprsBeaconController
    private lateinit var sos: SosSpeech
    private val backlight = IdleBacklight()
    private val sosGate = SosHoldGate()
    private var dashboard: ConnectedDashboardDialog? = null
    private var service: RadioService? = null
    private var bound = false
    private var closed = false
    /**
     * Starts as a default State so render, the PTT closures and the dialogs have something to read
     * before the service reports its first state.
     */
    private var state = RadioService.State()
    /**
     * The saved server, shown and used while no session is active; during a session render shows
     * the session's own endpoint instead.
     */
    private var endpoint = DExtraEndpoint.DEFAULT
    private var tx = ToneSettings.TRANSMIT
    private var rx = ToneSettings.FLAT
    private var place: PlaceMessage? = null
    private var placeStatus = ""
    /**
     * Latest fix from LocationPlaceController, null until the first arrives; render, the RX pages,
     * D-PRS and the SOS text all read it.
     */
    private var ownFix: AprsFix? = null
    /**
     * True when location.start was last called; locationChanged uses it so stop runs only for a
     * running controller.
     */
    private var locating = false
    private var aprsStatus = ""
    // Views of an open GPS or APRS dialog that render keeps current.
    private var gpsView: GpsIndicator? = null
    private var placeView: TextView? = null
    private var aprsView: TextView? = null

    /**
     * Read from preferences on each access, so a value written by setOutput is seen at once; the
     * default 70 reaches the service as 0.7f.
     */
    private val volume get() = prefs.getInt("volume", 70)
    private val muted get() = prefs.getBoolean("muted", false)
    private val placeOn get() = prefs.getBoolean("place", false)
    private val dprsOn get() = prefs.getBoolean("dprs", false)
    private val aprsOn get() = prefs.getBoolean("aprs", false)

    /**
     * On connect the current volume, tones, place message, D-PRS state and microphone permission
     * are pushed first, and the observer is attached last. A binder of another type leaves service
     * null.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as? RadioService.LocalBinder)?.service?.also {
                it.setOutput(volume / 100f, muted); it.setTone(tx, rx); it.setPlaceMessage(place); it.setDprs(dprsOn, ownFix)
                it.enableMicrophone(granted(Manifest.permission.RECORD_AUDIO))
                it.observe(StateRenderer(this@MainActivity))
            }
        }
        // Only the reference is dropped; bound stays true, so close still unbinds.
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    /**
     * Reposts itself every second; onResume removes any pending run before posting, so two loops
     * never run, and onPause stops it.
     */
    private val tick = object : Runnable {
        override fun run() { render(state); main.postDelayed(this, 1_000) }
    }
    /**
     * Posted 3 s after the SOS button goes down; the SOS is sent only if sosGate.poll agrees at
     * that moment.
     */
    private val sosCheck = Runnable { if (sosGate.poll(SystemClock.elapsedRealtime())) sendSos() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Language must be ready first, since every label and content description below comes from
        // it.
        Language.init(this)
        prefs = getPreferences(MODE_PRIVATE)
        // Needs a stored host; port 0 and empty reflector or module are passed when those keys are
        // missing, and any exception from parse falls back to DEFAULT.
        endpoint = prefs.getString("host", null)?.let { runCatching { DExtraEndpoint.parse(it, prefs.getInt("port", 0), prefs.getString("reflector", "")!!, prefs.getString("module", "")!!) }.getOrNull() } ?: DExtraEndpoint.DEFAULT
        loadTones()
        // The listener returns true, so the button consumes every touch and pttTouch alone keys
        // and releases.
        ptt = Button(this).apply { setOnTouchListener { _, event -> pttTouch(event); true } }
        layout = SpecialRadioLayout(this, ptt, SpecialKeyHandler(this))
        setContentView(FrameLayout(this).apply {
            background = RadioHousing(resources.displayMetrics.density)
            contentDescription = Language.mainViewDescription()
            addView(layout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { setMargins(dp(20), dp(20), dp(20), dp(20)) })
        })
        // Same readiness rule as the PTT button in render; start reports false when no service is
        // bound.
        val canStart = { state.linked && state.transmitAllowed && state.micReady }
        val start = { service?.let { it.pressPtt(); true } ?: false }
        val stop = { service?.releasePtt(); Unit }
        // Hardware and Bluetooth triggers share these closures, so both obey the same gate and
        // wake the backlight the same way.
        hardware = HardwarePttController(this, canStart, start, stop, ::wake)
        ble = BlePttController(this, canStart, start, stop, ::wake)
        // The fix callback calls aprs, which is assigned just below; location only starts later in
        // onCreate, through locationChanged, after that assignment.
        location = LocationPlaceController(this, { fix ->
            ownFix = fix; service?.setDprsFix(fix); aprs.setFix(fix); render(state)
        }, { placeOn }) { message, text -> place = message; placeStatus = text; service?.setPlaceMessage(message); render(state) }
        aprs = AprsBeaconController(this, BuildConfig.VERSION_NAME) { aprsStatus = it; render(state) }
        sos = SosSpeech(this, prefs)
        // Starts the idle timer at launch, so the backlight dims a minute after start if nothing
        // happens.
        backlight.activity(SystemClock.elapsedRealtime())
        // Only an enabled APRS setup is handed over at launch; missing login values arrive as
        // empty strings.
        if (aprsOn) aprs.configure(true, AprsConfig(prefs.getString("aprsCall", "")!!, prefs.getString("aprsPass", "")!!))
        // Without a location permission nothing is started here, so launch never shows a location
        // prompt; the prompt comes when a feature needing location is turned on.
        if (locationPermitted()) locationChanged()
        // Records whether binding succeeded, so close calls unbindService only for a real binding.
        bound = bindService(Intent(this, RadioService::class.java), connection, BIND_AUTO_CREATE)
        // The answer arrives in onRequestPermissionsResult, which then enables the microphone on
        // the service.
        if (!granted(Manifest.permission.RECORD_AUDIO)) requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
        render(state)
    }

    override fun onResume() { super.onResume(); ble.resume(); main.removeCallbacks(tick); main.post(tick) }
    /**
     * Cancels any held hardware PTT and pauses Bluetooth before the activity leaves the
     * foreground, and stops the tick.
     */
    override fun onPause() { hardware.cancel(); ble.pause(); main.removeCallbacks(tick); super.onPause() }
    override fun onDestroy() { close(); super.onDestroy() }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // While a signal is running, releasePtt is the cancel action (see pttTouch), so losing
        // focus leaves the signal alone and only releases a plain PTT.
        if (!hasFocus && state.signal == null) service?.releasePtt()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean { wake(); return super.dispatchTouchEvent(event) }
    /**
     * Every key wakes the backlight; the hardware controller sees keys first, and a key it handles
     * is not dispatched further.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean { wake(); return hardware.handle(event) || super.dispatchKeyEvent(event) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // An empty result array, as for a cancelled request, counts as refused; for the location
        // request either fine or coarse access is enough.
        val allowed = results.isNotEmpty() && results.any { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            REQUEST_MICROPHONE -> service?.enableMicrophone(allowed)
            REQUEST_LOCATION -> if (allowed) locationChanged()
            BlePttController.REQUEST -> ble.permissionResult()
        }
    }

    /**
     * Called by the tick, the service observer path and every local change; it stores the state
     * first so later handlers read the latest one.
     */
    fun render(s: RadioService.State) {
        state = s
        val now = SystemClock.elapsedRealtime()
        ble.observeState(s.transmitting, s.linked)
        // Transmitting or a level direction counts as radio activity and keeps the backlight on.
        layout.lightsOut = backlight.tick(now, s.transmitting || s.levelDirection != null)
        // && binds before ||, so the button is enabled when linked, allowed and the microphone is
        // ready, or while a signal runs so pressing can cancel it.
        ptt.isEnabled = s.linked && s.transmitAllowed && s.micReady || s.signal != null
        ptt.text = when {
            s.signal != null -> Language.signalCancelLabel()
            s.transmitting -> Language.pttTransmittingLabel()
            ptt.isEnabled -> Language.pttHoldLabel()
            else -> Language.pttNotReadyLabel()
        }
        // GPS counts as searching only while locating and the system location switch is on.
        val gps = PositionDisplay.status(locationPermitted(), locating && getSystemService(LocationManager::class.java).isLocationEnabled, ownFix, now)
        gpsView?.status = gps
        placeView?.text = placeStatus
        aprsView?.text = aprsStatus
        layout.update(SpecialFaceState(
            server = (if (s.active) s.endpoint else endpoint).name,
            status = when {
                s.transmitting -> "TX · " + (s.signal ?: Language.transmittingBadge())
                s.linked && !s.transmitAllowed -> Language.receiveOnlyBadge()
                s.linked -> Language.connectedBadge()
                s.active -> Language.connectingBadge()
                else -> Language.disconnectedBadge()
            },
            caller = s.caller,
            gps = when (gps) {
                GpsState.OFF -> Language.gpsOffBadge()
                GpsState.SEARCH -> Language.gpsSearchBadge()
                // Accuracy is rounded to whole metres, e.g. 12.6 becomes "GPS ±13 m".
                GpsState.FIX -> "GPS ±${ownFix?.accuracy?.roundToInt()} m"
            },
            detail = when {
                // The first matching case wins: error, then the connect status while linking, then
                // RX information, then APRS or place text, then hints.
                s.error.isNotBlank() -> s.error
                s.active && !s.linked -> s.status
                // Compares with a default RxSlowInfo, so pages are shown only when some RX
                // information has arrived.
                s.rxInfo != RxSlowInfo() -> s.rxInfo.pageAt(now, ownFix)
                aprsOn -> aprsStatus
                placeOn -> placeStatus
                !granted(Manifest.permission.RECORD_AUDIO) -> Language.microphoneAccessForPttMessage()
                !s.active -> Language.connectVolumeKeyHint()
                else -> s.rxInfo.pageAt(now, ownFix)
            },
            volume = volume, muted = muted, level = s.level, direction = s.levelDirection,
            features = FeatureBadges.text(aprsOn, dprsOn, locating),
        ))
    }

    fun specialKey(key: String) {
        // Every key wakes the backlight; a key not listed below only does that.
        wake()
        when (key) {
            "1" -> serverDialog()
            "2" -> loginDialog()
            "3" -> audioDialog()
            "4" -> dashboardDialog()
            "5" -> gpsDialog()
            "APRS" -> aprsDialog()
            "7", "ENTER" -> toggleConnection()
            "8" -> setOutput(volume, !muted)
            "9" -> dialog(Language.send73MorseDescription()).setMessage(Language.send73Question())
                .setPositiveButton(Language.transmitLabel()) { _, _ -> if (service?.sendSignal(TransmitSignal.MORSE_73) != true) toast(Language.noConnectionFor73Message()) }
                .setNegativeButton(Language.cancelLabel(), null).show()
            "PTTINFO" -> dialog(Language.setUpPttLabel()).setItems(arrayOf(Language.usePhoneHardwareButtonLabel(), Language.bluetoothPttLabel())) { _, which -> if (which == 0) hardware.show() else ble.show() }
                .setNegativeButton(Language.closeLabel(), null).show()
            "0" -> volumeDialog()
            "MENU" -> menu()
            "INFO" -> dialog(null).setMessage(AppTechnicalInfo.text(BuildConfig.VERSION_NAME)).setPositiveButton(Language.closeLabel(), null)
                .also { Language.addSwitch(this, it) }.show()
            "POWER" -> dialog(Language.exitAppQuestion()).setMessage(Language.exitAppDescription())
                .setPositiveButton(Language.exitLabel()) { _, _ -> exit() }.setNegativeButton(Language.cancelLabel(), null).show()
            "PLUS" -> setOutput(volume + 5, muted)
            "MINUS" -> setOutput(volume - 5, muted)
            "BACK" -> module(-1)
            "RIGHT" -> module(1)
        }
    }

    /**
     * Going down while a signal runs cancels it instead of keying; up or cancel releases only when
     * no signal is set, so lifting a finger never ends a signal.
     */
    private fun pttTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (state.signal != null) service?.releasePtt() else service?.pressPtt()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (state.signal == null) service?.releasePtt()
        }
    }

    /**
     * The isInitialized check lets wake run before onCreate has assigned layout.
     */
    private fun wake() { backlight.activity(SystemClock.elapsedRealtime()); if (::layout.isInitialized) layout.lightsOut = false }

    /**
     * An active session, connecting or linked, is disconnected. Otherwise a saved ID is required,
     * or the login dialog opens; a missing microphone permission is requested, but the connection
     * still starts.
     */
    private fun toggleConnection() {
        if (state.active) return service?.disconnect() ?: Unit
        val id = id() ?: return loginDialog()
        if (AppShutdown.exiting) return toast(Language.radioServiceShuttingDownMessage())
        if (!granted(Manifest.permission.RECORD_AUDIO)) requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
        runCatching {
            // The endpoint travels as separate extras, the module letter as a one-character
            // String; a failure to start the foreground service ends in a toast only.
            startForegroundService(Intent(this, RadioService::class.java).setAction(RadioService.ACTION_CONNECT)
                .putExtra(RadioService.EXTRA_ID, id.value).putExtra(RadioService.EXTRA_NUMBER, prefs.getString("number", ""))
                .putExtra("host", endpoint.host).putExtra("port", endpoint.port)
                .putExtra("reflector", endpoint.reflector).putExtra("module", endpoint.module.toString()))
        }.onFailure { toast(Language.unableToStartConnectionMessage()) }
    }

    private fun setOutput(value: Int, mute: Boolean) {
        // Clamped to 0..100 before storing; the service then gets the stored value through the
        // getters, e.g. 110 arrives as 1.0f.
        prefs.edit().putInt("volume", value.coerceIn(0, 100)).putBoolean("muted", mute).apply()
        service?.setOutput(volume / 100f, muted); render(state)
    }

    private fun module(step: Int) {
        if (state.active) return toast(Language.disconnectBeforeServerChangeMessage())
        // Char plus Int gives the next or previous letter, clamped to A..Z, so pressing past Z
        // stays on Z.
        saveEndpoint(DExtraEndpoint.parse(endpoint.host, endpoint.port, endpoint.reflector, (endpoint.module + step).coerceIn('A', 'Z').toString()))
    }

    private fun saveEndpoint(value: DExtraEndpoint) {
        endpoint = value
        // Writes the four keys that onCreate reads to rebuild the endpoint.
        prefs.edit().putString("host", value.host).putInt("port", value.port).putString("reflector", value.reflector).putString("module", value.module.toString()).apply()
        render(state)
    }

    /**
     * Null when no login has been saved; toggleConnection and sendSos need it.
     */
    private fun id(): DStarId? = prefs.getString("id", null)?.let(::DStarId)

    private fun serverDialog() {
        if (state.active) return toast(Language.disconnectBeforeServerChangeMessage())
        val presets = DExtraEndpoint.PRESETS
        // The manual entry is added after the presets, so any index at or past presets.size opens
        // the manual form.
        dialog(Language.selectDstarServerTitle()).setItems((presets.map { it.selectionLabel } + Language.manualServerLabel()).toTypedArray()) { _, which ->
            if (which < presets.size) saveEndpoint(presets[which]) else {
                val host = field(Language.reflectorHostLabel(), endpoint.host)
                val port = field(Language.reflectorUdpPortLabel(), endpoint.port.toString(), InputType.TYPE_CLASS_NUMBER)
                val reflector = field(Language.dstarReflectorLabel(), endpoint.reflector)
                val module = field(Language.moduleLetterLabel(), endpoint.module.toString())
                form(Language.manualServerLabel(), null, listOf(host, port, reflector, module), Language.saveLabel()) {
                    // A port that is not a number is passed as 0; if parse throws
                    // IllegalArgumentException, form shows its message and stays open.
                    saveEndpoint(DExtraEndpoint.parse(host.text.toString(), port.text.toString().toIntOrNull() ?: 0, reflector.text.toString(), module.text.toString()))
                }
            }
        }.setNegativeButton(Language.cancelLabel(), null).show()
    }

    private fun loginDialog() {
        val saved = id()
        val call = field(Language.callsignShortLabel(), saved?.callsign.orEmpty())
        // The terminal letter is trimmed, so an empty terminal shows as an empty field.
        val terminal = field(Language.selectTerminalIdMessage(), saved?.terminalId?.toString()?.trim().orEmpty())
        val number = field(Language.enterDstarIdNumberMessage(), prefs.getString("number", "")!!, InputType.TYPE_CLASS_NUMBER)
        val hint = Language.enterCallsignAndDstarIdMessage() + if (state.active) "\n" + Language.callsignChangeReconnectHint() else ""
        form(Language.dstarLoginTitle(), hint, listOf(call, terminal, number), Language.saveAndConnectLabel()) {
            val letter = terminal.text.toString().trim().uppercase()
            // The letter is trimmed and upper-cased first, e.g. " b" becomes "B"; more than one
            // character keeps the form open with this message, and an empty entry becomes a space.
            require(letter.length <= 1) { Language.selectTerminalIdMessage() }
            val id = DStarId.fromStation(call.text.toString(), letter.firstOrNull() ?: ' ')
            prefs.edit().putString("id", id.value).putString("number", DStarId.parseStationNumber(number.text.toString())).apply()
            // A running session changes its ID in place instead of connecting again.
            if (state.active) service?.changeId(id) else toggleConnection()
        }
    }

    private fun loadTones() {
        // A direction counts as saved only when its Bass key exists; the other bands then default
        // to 2.
        fun saved(direction: String) = if (prefs.contains("${direction}Bass")) ToneSettings(prefs.getInt("${direction}Bass", 2), prefs.getInt("${direction}Mids", 2), prefs.getInt("${direction}Treble", 2)) else null
        val stored = saved("tx")
        val plan = TxProfileUpgrade.plan(prefs.getInt("txSchema", 0), stored)
        // A stored profile goes through the upgrade plan and then ClearTxProfile with the stored
        // marker; with no stored profile the plan's tone is used as it is.
        tx = if (stored == null) plan.tone else ClearTxProfile.applyOnce(prefs.getInt("txClear", 0), plan.tone)
        rx = saved("rx") ?: ToneSettings.FLAT
        // The clamp notice appears only when the clear step left the planned tone unchanged.
        if (plan.clamped && tx == plan.tone) toast(Language.txEqBoostLimitedMessage())
        if (plan.write || tx != plan.tone) saveTones()
    }

    private fun saveTones() {
        // Records both current schema markers with the values; loadTones hands them back to the
        // two upgrade steps on the next launch.
        prefs.edit().putInt("txSchema", TxProfileUpgrade.SCHEMA).putInt("txClear", ClearTxProfile.SCHEMA)
            .putInt("txBass", tx.bass).putInt("txMids", tx.mids).putInt("txTreble", tx.treble)
            .putInt("rxBass", rx.bass).putInt("rxMids", rx.mids).putInt("rxTreble", rx.treble).apply()
        service?.setTone(tx, rx)
    }

    private fun audioDialog() {
        val box = column()
        // current and set read and write the activity field, so each bar change starts from the
        // latest tone, not the one captured when the dialog opened.
        fun tone(title: String, current: () -> ToneSettings, set: (ToneSettings) -> Unit) {
            box.addView(TextView(this).apply { text = title; setTypeface(null, Typeface.BOLD) })
            listOf(Language.bassLabel(), Language.midrangeLabel(), Language.trebleLabel()).forEachIndexed { band, name ->
                val label = TextView(this)
                // band 0, 1 and 2 pick bass, mids and treble.
                val step = current().let { listOf(it.bass, it.mids, it.treble)[band] }
                label.text = "$name ${TransmitEqualizer.label(step)}"
                box.addView(label)
                box.addView(SeekBar(this).apply {
                    max = 4; progress = step; contentDescription = "$title · $name"
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                            label.text = "$name ${TransmitEqualizer.label(value)}"
                            val t = current()
                            set(when (band) { 0 -> t.copy(bass = value); 1 -> t.copy(mids = value); else -> t.copy(treble = value) })
                            // Every move saves all six bands and pushes both tones to the running
                            // service.
                            saveTones()
                        }
                        override fun onStartTrackingTouch(bar: SeekBar) = Unit
                        override fun onStopTrackingTouch(bar: SeekBar) = Unit
                    })
                })
            }
        }
        tone(Language.transmitTxLabel(), { tx }) { tx = it }
        tone(Language.receiveRxLabel(), { rx }) { rx = it }
        // The diagnostics are a snapshot taken when the dialog opens.
        box.addView(TextView(this).apply { text = Language.dstarPlaybackLabel() + "\n" + (service?.receiveDiagnostics() ?: Language.radioServiceNotStartedMessage()) })
        dialog(Language.toneControlsDbLabel()).setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton(Language.sosVoicePreviewLabel()) { _, _ -> voiceDialog() }
            .setNegativeButton(Language.closeLabel(), null).show()
    }

    private fun voiceDialog() {
        // Changing the voice is refused while transmitting.
        if (state.transmitting) return toast(Language.changeVoiceWhileIdleMessage())
        val voices = sos.voices()
        if (voices.isEmpty()) return toast(Language.installGermanVoiceDataMessage())
        // The saved voice is preselected, else the first; a saved voice missing from the list
        // gives index -1 and no row checked.
        var chosen = sos.selected() ?: voices.first()
        dialog(Language.sosFemaleVoiceTitle()).setSingleChoiceItems(voices.map { it.name }.toTypedArray(), voices.indexOf(chosen)) { _, which ->
            chosen = voices[which]; runCatching { sos.preview(chosen) }.onFailure { toast(Language.previewFailedMessage()) }
        }.setPositiveButton(Language.useVoiceLabel()) { _, _ -> sos.choose(chosen); toast(Language.voiceSavedMessage()) }
            .setNegativeButton(Language.cancelLabel(), null).show()
    }

    private fun dashboardDialog() {
        val reflector = (if (state.active) state.endpoint else endpoint).reflector
        // A reflector with no dashboard target gets an explanation dialog instead.
        val target = StationDashboard.forReflector(reflector)
        if (target == null) dialog(Language.dashboardDescription()).setMessage(Language.forPrefix() + reflector + Language.noDashboardUrlSuffix())
            .setPositiveButton(Language.closeLabel(), null).show()
        else { dashboard?.close(); dashboard = ConnectedDashboardDialog(this, target).also { it.show() } }
    }

    private fun gpsDialog() {
        fun option(text: String, key: String, on: Boolean) = CheckBox(this).apply {
            this.text = text; isChecked = on
            setOnCheckedChangeListener { _, checked ->
                prefs.edit().putBoolean(key, checked).apply()
                // Each box writes its own key and then re-syncs D-PRS and location through the
                // getters, which now read the new value.
                service?.setDprs(dprsOn, ownFix); locationChanged()
            }
        }
        val indicator = GpsIndicator(this).apply {
            // Without permission a tap asks for it; with permission it opens the system location
            // settings.
            setOnClickListener { if (!locationPermitted()) requestLocation() else startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        }
        val status = TextView(this)
        val box = column()
        box.addView(indicator, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
        listOf(status, option(Language.sendPlaceAsQthOption(), "place", placeOn), option(Language.dprsDuringPttOption(), "dprs", dprsOn),
            TextView(this).apply { text = Language.dprsInfoText() }).forEach(box::addView)
        // render keeps these views current while the dialog is open; dismissing clears them.
        gpsView = indicator; placeView = status
        dialog(Language.gpsLocationAccessLabel()).setView(ScrollView(this).apply { addView(box) }).setPositiveButton(Language.closeLabel(), null)
            .setOnDismissListener { gpsView = null; placeView = null }.show()
        // Fills the new views at once instead of waiting for the next tick.
        render(state)
    }

    private fun aprsDialog() {
        val saved = prefs.getString("aprsPass", "")!!
        val call = field(Language.aprsCallsignLabel(), prefs.getString("aprsCall", "")!!).apply { hint = Language.aprsCallsignHint() }
        // The field starts empty, so a saved passcode is never shown; leaving it empty keeps the
        // saved one.
        val pass = field(Language.aprsIsPasscodeLabel(), "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            .apply { hint = if (saved.isEmpty()) Language.aprsIsPasscodeHint() else Language.passcodeSavedHint() }
        val on = CheckBox(this).apply { text = Language.aprsIsEveryMinuteOption(); isChecked = aprsOn }
        val status = TextView(this).apply { text = aprsStatus }
        aprsView = status
        form(Language.setUpAprsLabel(), Language.aprsInfoText() + BuildConfig.VERSION_NAME, listOf(call, pass, on, status), Language.saveLabel(), { aprsView = null }) {
            val callsign = call.text.toString().trim().uppercase()
            val passcode = pass.text.toString().trim().ifEmpty { saved }
            if (on.isChecked) {
                // Checks run only when enabled: a call of 3 to 7 letters or digits plus an SSID
                // from 1 to 15 passes, so -0, -16 or no SSID fail.
                require(Regex("[A-Z0-9]{3,7}-([1-9]|1[0-5])").matches(callsign)) { Language.enterValidAprsCallsignMessage() }
                // A non-number gives null, which is not in the range, so it fails as well.
                require(passcode.toIntOrNull() in 0..32767) { Language.enterValidPasscodeMessage() }
            }
            prefs.edit().putString("aprsCall", callsign).putString("aprsPass", passcode).putBoolean("aprs", on.isChecked).apply()
            aprs.configure(on.isChecked, AprsConfig(callsign, passcode))
            // APRS is one of the features that decides whether location runs.
            locationChanged()
        }
    }

    /** The receive-volume knob: a step is 5 %, a long press toggles mute. */
    private fun volumeDialog() {
        val knob = VolumeKnob(this).apply {
            // Maps volume to knob steps, e.g. 70 becomes 14; each move writes back progress times
            // 5.
            progress = volume / 5; muted = this@MainActivity.muted
            onMuteChanged = { setOutput(volume, it) }
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) = setOutput(value * 5, muted)
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }
        dialog(Language.receiveVolumeTitle()).setMessage(Language.volumeStepsTitle())
            .setView(column().apply { addView(knob, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220))) })
            .setNegativeButton(Language.closeLabel(), null).show()
    }

    private fun menu() {
        // Pairs of label and key; the connect and mute labels are chosen when the menu opens.
        val entries = listOf(
            Language.serverReflectorListLabel() to "1", Language.setUpLoginLabel() to "2",
            (if (state.active) Language.disconnectConnectionLabel() else Language.connectLabel()) to "7",
            Language.audioTonesLabel() to "3", Language.dashboardDescription() to "4", Language.gpsLocationAccessLabel() to "5",
            Language.setUpAprsLabel() to "APRS", Language.send73MorseDescription() to "9", TransmitSignal.ZVEI_61116.title to "ALARM",
            Language.sosOptionsLabel() to "SOS", (if (muted) Language.unmuteLabel() else Language.muteLabel()) to "8",
            Language.volumeUpLabel() to "PLUS", Language.volumeDownLabel() to "MINUS",
            Language.previousModuleLabel() to "BACK", Language.nextModuleLabel() to "RIGHT",
            Language.setUpPttLabel() to "PTTINFO", Language.infoKeyLabel() to "INFO", Language.exitAppLabel() to "POWER",
        )
        dialog(Language.allFunctionsLabel()).setItems(entries.map { it.first }.toTypedArray()) { _, which ->
            when (val key = entries[which].second) {
                "ALARM" -> if (service?.sendSignal(TransmitSignal.ZVEI_61116) != true) toast(Language.transmitterNotReady())
                "SOS" -> sosDialog()
                else -> specialKey(key)
            }
        }.setNegativeButton(Language.closeLabel(), null).show()
    }

    private fun sosDialog() {
        val hold = Button(this).apply {
            text = Language.sosTransmitHoldLabel(); contentDescription = Language.sosButtonDescription()
            setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    // Down while a signal runs cancels it; otherwise the gate starts and the check
                    // is posted for 3 s later.
                    MotionEvent.ACTION_DOWN -> if (state.signal != null) service?.releasePtt() else { sosGate.start(SystemClock.elapsedRealtime()); main.postDelayed(sosCheck, 3_000) }
                    // Lifting before the check runs removes it, so a short press sends nothing.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { sosGate.cancel(); main.removeCallbacks(sosCheck) }
                }
                true
            }
        }
        val voice = Button(this).apply { text = Language.sosVoicePreviewMenuLabel(); setOnClickListener { voiceDialog() } }
        val box = column()
        listOf(TextView(this).apply { text = Language.sosHoldInfoText() }, hold, voice).forEach(box::addView)
        dialog(Language.sosVoiceMessageTitle()).setView(box).setNegativeButton(Language.closeLabel(), null).show()
    }

    private fun sendSos() {
        // An SOS needs a saved ID, as the spoken text is built from it.
        val id = id() ?: return toast(Language.couldNotStartSosMessage())
        toast(Language.sosPreparingMessage())
        // The text uses the own fix and the current time; synthesis reports errors through toast,
        // and a speech send that fails or finds no service shows the same failure toast.
        sos.synthesize(SosText.message(id, ownFix, SystemClock.elapsedRealtime()),
            { pcm -> if (service?.sendSpeech(pcm) != true) toast(Language.couldNotStartSosMessage()) }, ::toast)
    }

    private fun locationChanged() {
        // Location is wanted while any of place, D-PRS or APRS is on.
        val wanted = placeOn || dprsOn || aprsOn
        // Without permission this only asks; a grant comes back here through
        // onRequestPermissionsResult.
        if (wanted && !locationPermitted()) return requestLocation()
        // start is called again when already locating; stop only when running.
        if (wanted) location.start() else if (locating) location.stop()
        locating = wanted
        render(state)
    }

    private fun requestLocation() = requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
    private fun locationPermitted() = granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun exit() = AppShutdown.begin(cleanup = {
        service?.disconnect(); close(); stopService(Intent(this, RadioService::class.java))
    }, finished = { finishAndRemoveTask() })

    // Runs on exit or in onDestroy, whichever comes first.
    private fun close() {
        if (closed) return
        // The flag makes a second call, from exit and onDestroy, a no-op.
        closed = true
        main.removeCallbacks(tick); main.removeCallbacks(sosCheck)
        // The observer is detached before unbinding, so no state is delivered to this activity
        // after close.
        service?.observe(null); service = null
        if (bound) { bound = false; unbindService(connection) }
        hardware.close(); ble.close(); location.close(); aprs.close(); sos.close(); dashboard?.close()
    }

    /** A dialog in the special theme whose title carries the header logo. */
    private fun dialog(title: String?): AlertDialog.Builder = AlertDialog.Builder(this, R.style.SpecialDialogTheme).setCustomTitle(column().apply {
        // The logo gets a 40 dp row above the optional title.
        addView(ImageView(context).apply { setImageDrawable(HeaderLogo(context)); contentDescription = Language.appLogoDescription() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)))
        title?.let { addView(TextView(context).apply { text = it; textSize = 18f; setTypeface(null, Typeface.BOLD) }) }
    })

    /** A text field whose label is its content description; form shows the label above it. */
    private fun field(label: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        // The label is both hint and content description; form reads the description back as the
        // label text.
        contentDescription = label; hint = label; inputType = type; setText(value)
    }

    /** A dialog of fields whose save button runs save and stays open with the message of a failed require. */
    private fun form(title: String, message: String?, views: List<View>, positive: String, dismissed: () -> Unit = {}, save: () -> Unit) {
        val error = TextView(this).apply { setTextColor(Color.rgb(220, 45, 32)) }
        val box = column()
        message?.let { box.addView(TextView(this).apply { text = it }) }
        // Only EditText views get a label above them; check boxes and status text are added alone.
        views.forEach { if (it is EditText) box.addView(TextView(this).apply { text = it.contentDescription }); box.addView(it) }
        box.addView(error)
        // The positive button gets no listener here, so the builder's auto-dismiss is not set; the
        // real one is attached after show, when getButton returns it.
        val dialog = dialog(title).setView(ScrollView(this).apply { addView(box) }).setPositiveButton(positive, null)
            .setNegativeButton(Language.cancelLabel(), null).setOnDismissListener { dismissed() }.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Only IllegalArgumentException, as thrown by require, is caught; its message is shown
            // and the dialog stays open.
            try { save(); dialog.dismiss() } catch (failure: IllegalArgumentException) { error.text = failure.message }
        }
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
    /**
     * Rounds density-scaled pixels, e.g. 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private companion object {
        // Matched in onRequestPermissionsResult to tell the microphone request from the location
        // request.
        const val REQUEST_MICROPHONE = 1
        const val REQUEST_LOCATION = 2
    }
}

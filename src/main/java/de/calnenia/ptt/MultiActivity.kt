/*
 * The M17 screen. onCreate copies the bundled host files into filesDir/multimode, starts the native
 * engine with the saved station config (a JSON text in the activity's preferences) and shows
 * MultiFace, whose keys arrive in action. A 200 ms poll hands each engine snapshot to the face, the
 * BLE PTT gate and the idle backlight. CONNECT starts MultiService (the audio) and toggles M17 on
 * the engine's control thread; PTT reaches the engine from the touch key, a learned hardware key or
 * a BLE button. The dialogs edit a copy of the config, which is kept only once configureStation
 * has taken it. APRS-IS is the engine's work: its dialog only stores on/off, callsign and passcode.
 */
package de.calnenia.ptt

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import org.json.JSONObject

class MultiActivity : Activity() {
    /**
     * Main-thread handler that runs the poll loop and receives results posted back from
     * MultiNative.control jobs.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var prefs: SharedPreferences
    private lateinit var face: MultiFace
    private lateinit var hardwarePtt: HardwarePttController
    private lateinit var ble: BlePttController
    private var location: LocationPlaceController? = null
    private val idle = IdleBacklight()
    /**
     * The station config as JSON; load fills it in onCreate, and after that only store replaces
     * it, with a copy the engine has accepted.
     */
    private var config = JSONObject()
    /**
     * The latest engine state; poll refreshes it every 200 ms, and connect refreshes it before
     * deciding anything.
     */
    private var snapshot = JSONObject()
    /** True while the touch key holds a transmission it started. */
    private var touchHeld = false

    /**
     * The entry at index 3 of the snapshot's "modes" array, which is the same index onCreate
     * selects and connect, module and nRetune pass; when it is missing this yields an empty
     * object, so active, tx and rx read false.
     */
    private val m17: JSONObject get() = snapshot.optJSONArray("modes")?.optJSONObject(3) ?: JSONObject()

    /**
     * Reposts itself every 200 ms, so exactly one loop must run at a time: onResume removes any
     * pending run before posting and onPause removes it, and without that a second resume would
     * double the rate.
     */
    private val poll = object : Runnable {
        override fun run() {
            snapshot = MultiNative.snapshot()
            val tx = m17.optBoolean("tx")
            face.update(snapshot, config)
            ble.observeState(tx, m17.optBoolean("active"))
            face.lightsOut = idle.tick(SystemClock.elapsedRealtime(), tx || m17.optBoolean("rx"))
            main.postDelayed(this, 200)
        }
    }

    // Returns false so the PTT button keeps its own press handling.
    private val pttTouch = View.OnTouchListener { _, event ->
        when (event.actionMasked) {
            // touchHeld takes the result of nPtt(true), so a later release only sends nPtt(false)
            // for a transmission this key actually started; with touchPtt off nothing is keyed and
            // touchHeld stays false.
            MotionEvent.ACTION_DOWN -> { wake(); if (config.optBoolean("touchPtt", true)) touchHeld = MultiNative.nPtt(true) }
            // ACTION_CANCEL is included so that a gesture taken over by a parent view still unkeys
            // the transmitter.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> releaseTouch()
        }
        false
    }

    /**
     * The order matters: the host files are seeded before nInit gets their folder, the engine is
     * initialised before configureStation, and the face and PTT controllers are created only after
     * the first configure attempt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Language.init(this)
        prefs = getPreferences(MODE_PRIVATE)
        seed()
        // A QUIT earlier in this process left the flag set; the engine's nInit clears its own.
        MultiNative.exiting.set(false)
        // The engine gets the folder that seed just filled, so it reads the copied host files from
        // there.
        MultiNative.nInit(File(filesDir, "multimode").path)
        config = load()
        // A config the engine rejects at start is only reported in a toast; the loaded config
        // stays in memory and is shown anyway.
        runCatching { MultiNative.configureStation(config.toString()) }.onFailure { toast(StationText.explain(it.message, Language.german).orEmpty()) }
        MultiNative.nSelect(3)
        face = MultiFace(this, ActionHandler(this), pttTouch)
        setContentView(face)
        // Read afresh on each call, so the hardware and BLE controllers see the latest snapshot:
        // keying needs an active M17 link, running audio and no QUIT in progress.
        val canStart = { m17.optBoolean("active") && snapshot.optBoolean("audioReady") && !MultiNative.exiting.get() }
        // Both controllers share one gate and the same nPtt start and stop calls, so touch,
        // hardware key and BLE key the engine in the same way.
        hardwarePtt = HardwarePttController(this, canStart, { MultiNative.nPtt(true) }, { MultiNative.nPtt(false) }, WakeHandler(this))
        ble = BlePttController(this, canStart, { MultiNative.nPtt(true) }, { MultiNative.nPtt(false) }, WakeHandler(this))
        idle.activity(SystemClock.elapsedRealtime())
        applyGps(ask = false)
        M17Directory.refresh(this)
        M17Dashboards.refresh(this)
        // WelcomePolicy decides from the two flags; welcome sets welcomeSeen on "later", and
        // setupDone only after the station dialog has saved.
        if (WelcomePolicy.shouldShow(prefs.getBoolean("welcomeSeen", false), prefs.getBoolean("setupDone", false))) welcome()
    }

    /**
     * Removing the poll before posting keeps a single loop alive even if onResume runs twice
     * without onPause in between.
     */
    override fun onResume() { super.onResume(); ble.resume(); main.removeCallbacks(poll); main.post(poll) }
    /**
     * The touch key, a held hardware key and BLE are released before the poll stops, so a paused
     * screen does not leave the transmitter keyed.
     */
    override fun onPause() { releaseTouch(); hardwarePtt.cancel(); ble.pause(); main.removeCallbacks(poll); super.onPause() }
    /**
     * location is nullable because applyGps creates a controller only in the "android" mode when
     * fine location has been granted.
     */
    override fun onDestroy() { hardwarePtt.close(); ble.close(); location?.close(); super.onDestroy() }

    /**
     * Losing focus, for example to a dialog, may never deliver ACTION_UP to the PTT button, so the
     * touch transmission is ended here.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (!hasFocus) releaseTouch() }
    override fun dispatchTouchEvent(event: MotionEvent): Boolean { wake(); return super.dispatchTouchEvent(event) }
    /**
     * The hardware controller sees every key first; when it consumes the event the normal key
     * handling is skipped.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean { wake(); return hardwarePtt.handle(event) || super.dispatchKeyEvent(event) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // One granted entry is enough: the location request asks for fine and coarse together, so
        // granting only coarse still counts as allowed here.
        val allowed = results.isNotEmpty() && results.any { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            REQUEST_MICROPHONE -> if (allowed) connect() else toast(Language.microphonePermissionNeededMessage())
            // ask = false, so a refusal cannot trigger the same request again.
            REQUEST_LOCATION -> if (allowed) applyGps(ask = false) else toast(Language.locationPermissionRequiredMessage())
            BlePttController.REQUEST -> ble.permissionResult()
        }
    }

    /** Runs one command of MultiFace's keys. */
    fun action(command: String) {
        wake()
        // Each command has a word form and a "KEYn" form, so both names lead to the same dialog.
        when (command) {
            "SERVER", "KEY0" -> serverDialog()
            "AUDIO", "KEY2" -> audioDialog()
            "MENU", "KEY10" -> menu()
            "CONNECT", "KEY6" -> connect()
            "APRS", "KEY5" -> aprsDialog()
            "QUIT" -> AlertDialog.Builder(this).setMessage(Language.exitAppQuestion())
                .setPositiveButton(Language.exitLabel()) { _, _ -> quit() }.setNegativeButton(Language.cancelLabel(), null).show()
            "VOL+" -> setRxVolume(config.optInt("volume", 65) + 5)
            "VOL-" -> setRxVolume(config.optInt("volume", 65) - 5)
            "PREV" -> module(-1)
            "NEXT" -> module(1)
            "KEY1" -> stationDialog()
            "KEY3" -> dashboard()
            "KEY4" -> gpsDialog()
            "KEY7" -> if (tryStore { put("mute", !optBoolean("mute")) }) MultiNative.nMute(config.optBoolean("mute"))
            "KEY8" -> if (!m17.optBoolean("active")) toast(Language.noConnectionFor73Message())
                else AlertDialog.Builder(this).setMessage(Language.send73Question())
                    .setPositiveButton(Language.transmitLabel()) { _, _ -> MultiNative.nMorse() }.setNegativeButton(Language.cancelLabel(), null).show()
            "KEY9" -> pttDialog()
            "KEY11" -> info()
        }
    }

    /**
     * Called from every touch, key and command, so the idle timer restarts and the backlight comes
     * back before the input is handled.
     */
    fun wake() { idle.activity(SystemClock.elapsedRealtime()); face.lightsOut = false }

    /** Shows the volume at once; only save hands it to the engine and keeps it. */
    fun setRxVolume(volume: Int, save: Boolean = true) {
        // With save = false the clamped value only goes into the shown config and the face, so it
        // is lost unless a later store saves it.
        val value = volume.coerceIn(0, 100)
        if (save) tryStore(Language.rxVolumeChangeFailedMessage()) { put("volume", value) }
        else { config.put("volume", value); face.update(snapshot, config) }
    }

    /**
     * Clearing the flag before nPtt(false) makes repeated calls from pause, focus loss and
     * ACTION_UP send the stop only once.
     */
    private fun releaseTouch() { if (touchHeld) { touchHeld = false; MultiNative.nPtt(false) } }

    /** Copies each bundled file of assets/multimode that filesDir/multimode does not have yet. */
    private fun seed() {
        val folder = File(filesDir, "multimode").apply { mkdirs() }
        // Files that already exist are never overwritten, so a copy in filesDir/multimode stays as
        // it is when the app is updated; if assets.list returns null, nothing is copied.
        assets.list("multimode")?.forEach { name ->
            val target = File(folder, name)
            if (!target.exists()) assets.open("multimode/$name").use { input -> target.outputStream().use { input.copyTo(it) } }
        }
    }

    private fun load(): JSONObject {
        // A missing or unparsable saved text starts from an empty object, so every key then comes
        // from DEFAULTS.
        val saved = runCatching { JSONObject(prefs.getString(CONFIG, "{}")!!) }.getOrDefault(JSONObject())
        val defaults = JSONObject(DEFAULTS)
        // Only missing keys are added, so saved values win; for example, a saved {"volume":40}
        // keeps 40 and gains every other default key.
        defaults.keys().forEach { if (!saved.has(it)) saved.put(it, defaults.get(it)) }
        // APRS is off after every start (appInfoText).
        saved.put("aprs", false)
        // An empty host is looked up in the reflector directory by the saved name, and the first
        // entry with that name supplies host and port; with no match the host stays blank.
        if (saved.optString("m17Host").isBlank()) M17Directory.read(this).firstOrNull { it.name == saved.optString("m17Name") }
            ?.let { saved.put("m17Host", it.host).put("m17Port", it.port) }
        return saved
    }

    /** Hands a changed copy of the config to the engine; throws the explained engine error, else keeps and saves it. */
    private fun store(change: JSONObject.() -> Unit) {
        // Copied through its text so that change edits a separate object and config stays
        // untouched if the engine refuses it.
        val next = JSONObject(config.toString()).apply(change)
        // Only IllegalArgumentException is turned into explained text; any other exception from
        // the engine passes through unchanged.
        try { MultiNative.configureStation(next.toString()) }
        catch (failure: IllegalArgumentException) { throw IllegalArgumentException(StationText.explain(failure.message, Language.german), failure) }
        // Memory, preferences and the face change only after the engine has accepted next, so all
        // three keep matching what the engine runs.
        config = next
        prefs.edit().putString(CONFIG, next.toString()).apply()
        face.update(snapshot, config)
    }

    /**
     * When failed is given, it is shown in place of the engine's explained message; the Boolean
     * tells the caller whether to go on.
     */
    private fun tryStore(failed: String? = null, change: JSONObject.() -> Unit): Boolean = try { store(change); true }
        catch (failure: IllegalArgumentException) { toast(failed ?: failure.message.orEmpty()); false }

    private fun connect() {
        // Once QUIT has begun, connecting is refused so that no service is started while the
        // engine is stopping.
        if (MultiNative.exiting.get()) return
        // A fresh snapshot, because the polled one can be up to 200 ms old and active decides
        // between starting and stopping.
        snapshot = MultiNative.snapshot()
        val active = m17.optBoolean("active")
        // The microphone is needed only to start; stopping goes ahead without the permission, and
        // a grant calls connect again from onRequestPermissionsResult.
        if (!active && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
        val service = Intent(this, MultiService::class.java)
        // The service is started before the toggle so that its audio can come up alongside the
        // link.
        if (!active) startForegroundService(service)
        // nToggle runs on the engine's control thread, and its outcome is posted back to the main
        // thread for the service and toast calls.
        MultiNative.control.execute {
            val started = MultiNative.nToggle(3)
            main.post {
                // The service stops when the toggle ended the link (active was true) or when the
                // start failed; it keeps running only after a successful start.
                if (active || !started) stopService(service)
                if (!active && !started) toast(Language.unableToStartConnectionMessage() + " · " + Language.checkSettingsMessage())
            }
        }
    }

    private fun quit() {
        // Set first, so that connect, canStart and MultiService.onStartCommand already refuse
        // while the stop is queued.
        MultiNative.exiting.set(true)
        // Called on the main thread before nStopAll is queued, which must wait for any job still
        // running on the control thread.
        MultiNative.nRequestStop()
        MultiNative.control.execute {
            MultiNative.nStopAll()
            main.post { stopService(Intent(this, MultiService::class.java)); finishAndRemoveTask() }
        }
    }

    private fun module(step: Int) {
        // The module is not changed during a transmission; the return only ends the method after
        // the toast.
        if (m17.optBoolean("tx")) return toast(Language.releasePttBeforeChangeMessage())
        // Clamped to 0..25, matching the letters A..Z: PREV at 0 stays 0. A running link is
        // retuned only when store succeeded.
        if (tryStore { put("m17Module", (optInt("m17Module", 2) + step).coerceIn(0, 25)) } && m17.optBoolean("active"))
            MultiNative.control.execute { MultiNative.nRetune(3) }
    }

    private fun welcome() {
        // setupDone is written only after stationDialog's save succeeded, and then the reflector
        // dialog opens next.
        AlertDialog.Builder(this).setTitle(Language.initialSetupLabel()).setMessage(Language.initialSetupInstructionsText())
            .setPositiveButton(Language.startSetupLabel()) { _, _ ->
                stationDialog { prefs.edit().putBoolean("setupDone", true).apply(); serverDialog(); toast(Language.setupSavedMessage()) }
            }
            .setNegativeButton(Language.laterLabel()) { _, _ -> prefs.edit().putBoolean("welcomeSeen", true).apply() }.show()
    }

    private fun serverDialog() {
        // The reflector is changed only while disconnected; the link keeps its current host until
        // it is stopped.
        if (m17.optBoolean("active")) return toast(Language.disconnectM17BeforeReflectorMessage())
        val hosts = M17Directory.read(this)
        val details = TextView(this)
        val spinner = Spinner(this).apply {
            contentDescription = Language.reflectorDvrefListLabel()
            adapter = ArrayAdapter(this@MultiActivity, android.R.layout.simple_spinner_dropdown_item, hosts.map { it.name })
            // When the saved name is not in the list, indexOfFirst gives −1, and the spinner
            // starts at the first entry.
            setSelection(hosts.indexOfFirst { it.name == config.optString("m17Name") }.coerceAtLeast(0))
            onItemSelectedListener = HostSelectListener(hosts, this, details)
        }
        describeSelectedHost(hosts, spinner, details)
        val source = text(Language.sourceLastUpdatedLabel() + ": " + M17Directory.status + "\n" + Language.reflectorDataCreditText())
        // A var, because the manual button needs the dialog that form returns only after the
        // button exists.
        var picker: AlertDialog? = null
        val manual = Button(this).apply { text = Language.editReflectorManuallyLabel(); setOnClickListener { picker?.dismiss(); manualServerDialog() } }
        val views = if (hosts.isEmpty()) listOf(text(Language.noSavedListMessage()), manual, source)
            else listOf(text(Language.listSetsServerHint()), spinner, details, manual, source)
        picker = form(Language.m17SelectReflectorLabel(), views, Language.refreshLabel() to { M17Directory.refresh(this) }) {
            // requireNotNull throws IllegalArgumentException, so form shows this text under the
            // fields, for example when the list is empty.
            val host = requireNotNull(hosts.getOrNull(spinner.selectedItemPosition)) { Language.checkReflectorSelectionMessage() }
            store { put("m17Name", host.name).put("m17Host", host.host).put("m17Port", host.port) }
        }
    }

    private fun manualServerDialog() {
        val name = field(Language.m17ReflectorNameLabel(), config.optString("m17Name"))
        // The module index becomes its letter: 2 shows as 'C', and 25 as 'Z'.
        val module = field(Language.moduleLetterLabel(), ('A' + config.optInt("m17Module", 2)).toString())
        val host = field(Language.reflectorHostLabel(), config.optString("m17Host"))
        val port = field(Language.udpPortLabel(), config.optInt("m17Port", 17000).toString(), InputType.TYPE_CLASS_NUMBER)
        form(Language.editReflectorManuallyLabel(), listOf(name, module, host, port)) {
            val letter = module.text.toString().trim().uppercase()
            // Lower case is accepted because the text is uppercased first: "c" becomes 'C' and is
            // stored as 2.
            require(letter.length == 1 && letter[0] in 'A'..'Z') { Language.enterModuleLetterMessage() }
            val address = host.text.toString().trim()
            // Only letters, digits, dots, colons and hyphens are allowed, from 1 to 253
            // characters, which covers host names and IPv4 or IPv6 addresses.
            require(address.matches(Regex("[A-Za-z0-9.:-]{1,253}"))) { Language.enterValidHostMessage() }
            // Text that is not a number becomes 0, so it fails the port range check below instead
            // of throwing.
            val number = port.text.toString().toIntOrNull() ?: 0
            require(number in 1..65535) { Language.enterUdpPortMessage() }
            // letter[0] − 'A' is stored as an Int, for example 'D' − 'A' = 3.
            store { put("m17Name", name.text.toString().trim().uppercase()).put("m17Module", letter[0] - 'A').put("m17Host", address).put("m17Port", number) }
        }
    }

    private fun stationDialog(saved: () -> Unit = {}) {
        val call = field(Language.callsignLabel(), config.optString("callsign"))
        val qth = field(Language.qthHint(), config.optString("qth"))
        form(Language.callsignQthLabel(), listOf(call, qth)) {
            // radioQth throws with its own text for a place name that keeps no Latin letter.
            val place = StationText.radioQth(qth.text.toString(), Language.german)
            // The callsign is trimmed and uppercased before the engine checks it; radioQth has
            // already thrown for a bad place name.
            store { put("callsign", call.text.toString().trim().uppercase()).put("qth", place) }
            // Runs only when store returned, since a thrown error leaves the form open and skips
            // this callback.
            saved()
        }
    }

    private fun audioDialog() {
        val volumeLabel = TextView(this)
        val volume = SeekBar(this).apply { max = 100; progress = config.optInt("volume", 65); contentDescription = Language.receiveVolumeAllModesLabel() }
        // The first call by hand fills the label from the current value before the user moves the
        // bar.
        RxVolumeSeekListener(volumeLabel, this, volume).also { volume.setOnSeekBarChangeListener(it); it.onProgressChanged(volume, volume.progress, false) }
        val gainLabel = TextView(this)
        val gain = SeekBar(this).apply { max = 5; progress = config.optInt("micGain", 3); contentDescription = Language.microphoneLabel() }
        // The same priming call sets the gain label, which shows a step on the 0 to 5 scale.
        GainSeekListener(gainLabel).also { gain.setOnSeekBarChangeListener(it); it.onProgressChanged(gain, gain.progress, false) }
        form(Language.audioAdjustableHint(), listOf(text(Language.receiveVolumeAllModesHint()), volumeLabel, volume, gainLabel, gain)) {
            // Save keeps only the microphone gain; the volume bar goes through its listener
            // instead.
            store { put("micGain", gain.progress) }
        }
    }

    private fun menu() {
        val entries = listOf(
            Language.connectDisconnectM17Label() to "CONNECT", Language.m17ReflectorModuleLabel() to "SERVER",
            Language.callsignQthLabel() to "KEY1", Language.audioTonesLabel() to "AUDIO",
            Language.gpsManualPositionLabel() to "KEY4", Language.configureAprsLabel() to "APRS",
            Language.hardwareBluetoothPttLabel() to "KEY9", Language.localM17SelfTestLabel() to "TEST",
            Language.exitAppLabel() to "QUIT",
        )
        // "TEST" is not one of action's commands, so the menu runs the self-test itself; the
        // language switch is added to the dialog's buttons.
        AlertDialog.Builder(this).setTitle(Language.menuLabel()).setItems(entries.map { it.first }.toTypedArray()) { _, which ->
            if (entries[which].second == "TEST") selfTest() else action(entries[which].second)
        }.setPositiveButton(Language.closeLabel(), null).also { Language.addSwitch(this, it) }.show()
    }

    /**
     * The test runs on the engine's control thread, so it queues behind any toggle or retune, and
     * only the report dialog is posted back.
     */
    private fun selfTest() = MultiNative.control.execute {
        val report = MultiNative.nSelfTest()
        main.post {
            AlertDialog.Builder(this).setTitle(Language.localM17SelfTestLabel()).setMessage(report).setPositiveButton(Language.closeLabel(), null).show()
        }
    }

    private fun dashboard() {
        val name = config.optString("m17Name", "M17-M17")
        // Without a dashboard address for the reflector name, only a toast is shown, naming that
        // reflector.
        val url = M17Dashboards.resolve(this, name) ?: return toast(Language.forPrefix() + name + Language.noDashboardUrlSuffix())
        M17DashboardWindow.show(this, name, url, WakeHandler(this))
    }

    private fun pttDialog() {
        val touch = CheckBox(this).apply {
            text = Language.useTouchPttOption(); isChecked = config.optBoolean("touchPtt", true)
            // Stored at once on each toggle; if the engine refuses it, the toast appears but the
            // box stays ticked.
            setOnCheckedChangeListener { _, on -> tryStore { put("touchPtt", on) } }
        }
        val box = column(text(Language.touchPttHoldHint()), touch,
            Button(this).apply { text = Language.phoneButtonHidLabel(); setOnClickListener { hardwarePtt.show() } },
            Button(this).apply { text = Language.pairLearnBlePttLabel(); setOnClickListener { ble.show() } })
        AlertDialog.Builder(this).setTitle(Language.setUpPttLabel()).setView(box).setPositiveButton(Language.closeLabel(), null).show()
    }

    private fun info() {
        val body = TextView(this).apply { setPadding(40, 24, 40, 0) }
        Language.link(body)
        // The engine's underrun count is appended to the info text, taken from the last snapshot.
        body.text = Language.appInfoText() + snapshot.optLong("underruns")
        AlertDialog.Builder(this).setView(ScrollView(this).apply { addView(body) }).setPositiveButton(Language.closeLabel(), null)
            .also { Language.addSwitch(this, it) }.show()
    }

    private fun gpsDialog() {
        val modes = listOf("android" to Language.useAndroidLocationOption(), "manual" to Language.useManualPositionOption(), "off" to Language.gpsOffBadge())
        val group = RadioGroup(this)
        modes.forEachIndexed { index, (mode, label) ->
            group.addView(RadioButton(this).apply { id = index + 1; text = label })
            if (config.optString("gps", "off") == mode) group.check(index + 1)
        }
        val lat = field(Language.latitudeLabel(), config.optDouble("lat", 0.0).toString(), DECIMAL)
        val lon = field(Language.longitudeLabel(), config.optDouble("lon", 0.0).toString(), DECIMAL)
        form(Language.gpsPositionLabel(), listOf(group, lat, lon)) {
            // −1 − 1 = −2 gives no entry, so an unchecked group saves "off".
            val mode = modes.getOrNull(group.checkedRadioButtonId - 1)?.first ?: "off"
            val latitude = lat.text.toString().toDoubleOrNull() ?: Double.NaN
            val longitude = lon.text.toString().toDoubleOrNull() ?: Double.NaN
            // Coordinates are checked only for manual mode; unreadable text becomes NaN and is
            // left to AprsHealth.valid.
            require(mode != "manual" || AprsHealth.valid(latitude, longitude)) { Language.checkDetailsMessage() }
            // The manual lat and lon are stored only with mode "manual", so other modes keep the
            // last manual position.
            store { put("gps", mode); if (mode == "manual") put("lat", latitude).put("lon", longitude) }
            // ask = true here, since the user chose the mode, so choosing "android" without the
            // permission asks for it.
            applyGps(ask = true)
        }
    }

    /** Gives the engine the position the GPS setting names: the Android fix, the manual one or none. */
    private fun applyGps(ask: Boolean) {
        // Any earlier location controller is closed first, so at most one feeds the engine after a
        // mode change.
        location?.close(); location = null
        // Only fine location counts, so a coarse-only grant gets no Android fix here.
        val precise = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        when (config.optString("gps")) {
            "manual" -> MultiNative.nGps(true, config.optDouble("lat"), config.optDouble("lon"), 0.0)
            "android" -> if (precise) {
                location = LocationPlaceController(this, { fix ->
                    MultiNative.nGps(fix != null, fix?.latitude ?: 0.0, fix?.longitude ?: 0.0, fix?.accuracy?.toDouble() ?: 0.0)
                }, { false }) { _, _ -> }.also { it.start() }
            } else {
                // The engine is told there is no position until the permission is granted.
                MultiNative.nGps(false, 0.0, 0.0, 0.0)
                if (ask) requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            }
            else -> MultiNative.nGps(false, 0.0, 0.0, 0.0)
        }
    }

    private fun aprsDialog() {
        val on = CheckBox(this).apply { text = Language.aprsLocationSharingLabel(); isChecked = config.optBoolean("aprs") }
        val call = field(Language.aprsCallsignLabel(), config.optString("aprsCallsign")).apply { hint = Language.aprsCallsignHint() }
        val saved = config.optString("aprsPasscode")
        // The field starts empty so the saved passcode is never shown; the hint only says whether
        // one is stored.
        val pass = field(Language.aprsIsPasscodeLabel(), "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            .apply { hint = if (saved.isEmpty()) Language.aprsIsPasscodeHint() else Language.passcodeSavedHint() }
        val gps = config.optString("gps")
        val status = text(Language.aprsTxCommentText() +
            M17Aprs.status(config.optString("m17Name"), config.optInt("m17Module", 2)).removePrefix("QRV: ") + Language.qrvSeparateNote() +
            AprsHealth.status(Language.german, config.optBoolean("aprs"), gps == "android", gps == "manual",
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        form(Language.setUpAprsLabel(), listOf(on, call, pass, status)) {
            val callsign = call.text.toString().trim().uppercase()
            // A blank field keeps the saved passcode, so saving other changes does not erase it.
            val passcode = pass.text.toString().trim().ifEmpty { saved }
            if (on.isChecked) {
                // Callsign plus an SSID from 1 to 15 is required: "DL1ABC-9" passes, while "-0"
                // and "-16" fail.
                require(Regex("[A-Z0-9]{3,7}-([1-9]|1[0-5])").matches(callsign)) { Language.enterValidAprsCallsignMessage() }
                // A missing or non-numeric passcode gives null, which is not in the range, so it
                // fails like an out-of-range number.
                require(passcode.toIntOrNull() in 0..32767) { Language.enterValidPasscodeMessage() }
            }
            // Callsign and passcode are stored even with sharing off; checks run only when it is
            // switched on.
            store { put("aprs", on.isChecked).put("aprsCallsign", callsign).put("aprsPasscode", passcode) }
        }
    }

    /** A text field whose label is its hint and content description; form shows the label above it. */
    private fun field(label: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        contentDescription = label; hint = label; inputType = type; setText(value)
    }

    private fun text(value: String) = TextView(this).apply { text = value }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(40, 16, 40, 0); views.forEach(::addView)
    }

    /** A dialog whose save button runs save and stays open with the message of a failed require or store. */
    private fun form(title: String, views: List<View>, extra: Pair<String, () -> Unit>? = null, save: () -> Unit): AlertDialog {
        val error = TextView(this).apply { setTextColor(Color.rgb(220, 45, 32)) }
        val box = column()
        // Each EditText gets a TextView of its content description above it, which is the label
        // that field set.
        views.forEach { if (it is EditText) box.addView(text(it.contentDescription.toString())); box.addView(it) }
        box.addView(error)
        val builder = AlertDialog.Builder(this).setTitle(title).setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton(Language.saveLabel(), null).setNegativeButton(Language.cancelLabel(), null)
        // An optional third button, for example the reflector list's refresh, which does close the
        // dialog.
        extra?.let { (label, run) -> builder.setNeutralButton(label) { _, _ -> run() } }
        val dialog = builder.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Only IllegalArgumentException, as thrown by require, requireNotNull and store, keeps
            // the dialog open with its text.
            try { save(); dialog.dismiss() } catch (failure: IllegalArgumentException) { error.text = failure.message }
        }
        return dialog
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        /** Shows the host and UDP port of the reflector the spinner has selected. */
        fun describeSelectedHost(hosts: List<M17Host>, reflector: Spinner, details: TextView) {
            // Returns without change when the position has no host, for example −1 or an empty
            // list.
            val host = hosts.getOrNull(reflector.selectedItemPosition) ?: return
            details.text = host.host + Language.udpPortSuffix() + host.port
        }

        private const val CONFIG = "config"
        private const val REQUEST_MICROPHONE = 1
        private const val REQUEST_LOCATION = 2
        private const val DECIMAL = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        // load adds each key that is missing from the saved config; m17Module 2 is module C.
        private const val DEFAULTS = """{"callsign":"","qth":"","m17Name":"M17-M17","m17Module":2,"m17Host":"","m17Port":17000,
            "volume":65,"mute":false,"aprs":false,"micGain":3,"touchPtt":true,"aprsCallsign":"","aprsPasscode":"","gps":"off","lat":0.0,"lon":0.0}"""
    }
}

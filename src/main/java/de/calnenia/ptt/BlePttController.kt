/*
 * Links the app to a Bluetooth LE push-to-talk button and turns the button's notifications into
 * calls that start and stop transmission. `resume` starts a 200 ms watchdog and reconnects to the
 * address saved in preferences, while `pause` and `close` tear down the scan, any pending retry,
 * the connection and the dialogs. A connection goes through `connectGatt`, service discovery and a
 * write to the notification descriptor, and `ready` is set only after that write succeeds. Every
 * GATT and scan callback is reposted to the main-looper handler and is ignored unless its
 * `BluetoothGatt` is still the current one. A settings dialog scans for devices, and a test dialog
 * driven by `BlePttLearn` must complete before an address is saved.
 */
package de.calnenia.ptt

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.LinkedHashMap
import java.util.UUID

/**
 * The four lambdas are the only link to the rest of the app. `start` returns false when
 * transmission did not begin. `wake` runs for every decodable notification and for every menu
 * button press.
 */
internal class BlePttController(
    private val activity: Activity,
    private val canStart: () -> Boolean,
    private val start: () -> Boolean,
    private val stop: () -> Unit,
    private val wake: () -> Unit
) : AutoCloseable {
    /**
     * These preferences hold `blePttAddress` and `blePttName`. Only the button stored there may
     * start transmission.
     */
    private val prefs = activity.getPreferences(Activity.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every action the gate returns passes through `release` or through the `when` in
     * `notification`.
     */
    private val gate = BlePttGate()
    private var resumed = false
    private var menu: AlertDialog? = null
    private var testDialog: AlertDialog? = null
    private var statusView: TextView? = null
    private var list: LinearLayout? = null
    private var scanning: BluetoothLeScanner? = null
    /**
     * Scan results keyed by address, so each device gets only one button in the list per scan.
     */
    private val devices = LinkedHashMap<String, BluetoothDevice>()
    private var gatt: BluetoothGatt? = null
    /**
     * True only between a successful descriptor write and the next `disconnect`. `notification`
     * drops everything while it is false.
     */
    private var ready = false
    private var verifiedAddress: String? = null
    /**
     * Address of the current connection attempt. `onDescriptorWrite` copies it into
     * `verifiedAddress`, and the test dialog saves only when the two are equal.
     */
    private var candidateAddress: String? = null
    private var candidateName = ""
    /**
     * The pending reconnect is kept here so that `connect` and `pause` can remove it before it
     * fires.
     */
    private var retry: Runnable? = null
    /**
     * Non-null only while the test dialog is open. It sends button input to the learner instead of
     * the gate and blocks `reconnectLater`.
     */
    private var learner: BlePttLearn? = null
    private var status = Language.noButtonConnectedMessage()

    // Client Characteristic Configuration Descriptor
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val adapter: BluetoothAdapter?
        get() = activity.getSystemService(BluetoothManager::class.java)?.adapter
    /**
     * The text is also stored in `status` so that a menu built later by `show` starts with the
     * latest message.
     */
    private fun update(value: String) { status = value; statusView?.text = value }
    /**
     * Only STOP has an effect here, so a gate reset or a timeout can end a transmission but never
     * begin one.
     */
    private fun release(action: BlePttGate.Action) { if (action == BlePttGate.Action.STOP) stop() }
    fun cancel() = release(gate.cancel())
    fun observeState(tx: Boolean, linked: Boolean) = release(gate.observe(tx, linked))

    // Polls the gate every 200 ms while resumed so it can time out a held PTT.
    private val watchdog = object : Runnable {
        // The chain stops by itself once `resumed` is false, because it is not reposted.
        override fun run() {
            if (!resumed) return
            release(gate.tick(SystemClock.elapsedRealtime()))
            handler.postDelayed(this, 200)
        }
    }
    fun resume() {
        resumed = true
        // Removing before posting keeps repeated `resume` calls from running two watchdog chains
        // at once.
        handler.removeCallbacks(watchdog)
        handler.post(watchdog)
        connectSaved()
    }
    fun pause() {
        resumed = false
        handler.removeCallbacks(watchdog)
        stopScan()
        retry?.let(handler::removeCallbacks)
        retry = null
        disconnect()
        testDialog?.dismiss()
        menu?.dismiss()
    }
    override fun close() {
        pause()
        // Clearing every message also drops the pending 20 s connect timeout and the 15 s scan
        // timer, which `pause` leaves queued.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * From API 31 both scan and connect permissions are needed. Older versions need fine location
     * for BLE scanning.
     */
    private fun permitted(): Boolean = if (Build.VERSION.SDK_INT >= 31) listOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT
    ).all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    else activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    private fun requirePermission(): Boolean {
        if (permitted()) return true
        val permissions = if (Build.VERSION.SDK_INT >= 31) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // The outcome arrives through `permissionResult`, which reopens the menu once access is
        // granted.
        activity.requestPermissions(permissions, REQUEST)
        return false
    }

    fun permissionResult() {
        if (permitted()) show()
        else Toast.makeText(
            activity,
            Language.bluetoothScanDeniedMessage(),
            Toast.LENGTH_LONG
        ).show()
    }

    private fun disconnect() {
        // `gatt` is cleared before the old object is closed, so callbacks still arriving from it
        // fail the `gatt !== gattRef` checks. The gate reset stops any PTT that is being held.
        ready = false
        release(gate.reset())
        val old = gatt
        gatt = null
        runCatching { old?.disconnect() }
        runCatching { old?.close() }
    }

    private fun connectSaved() {
        if (!resumed || !permitted()) return
        val adapter = adapter ?: return
        // The `gatt != null` check keeps a second connection from being opened on top of a live
        // one.
        if (!adapter.isEnabled || gatt != null) return
        prefs.getString("blePttAddress", null)?.let {
            connect(it, prefs.getString("blePttName", "PTT") ?: "PTT", true)
        }
    }

    /**
     * Every attempt first drops the scan, any retry and the old connection, and clears
     * `verifiedAddress` so that a save in the test dialog needs a fresh descriptor write.
     */
    @Suppress("MissingPermission")
    private fun connect(address: String, name: String, automatic: Boolean) {
        if (!resumed || !permitted()) return
        stopScan()
        retry?.let(handler::removeCallbacks)
        retry = null
        disconnect()
        candidateAddress = address
        candidateName = name
        verifiedAddress = null
        update(if (automatic) Language.readyToConnectMessage() else "Verbinde $name${Language.keepHoldingSuffix()}")
        runCatching {
            val device = adapter?.getRemoteDevice(address)
                ?: throw IllegalStateException(Language.bluetoothUnavailableMessage())
            // `automatic` is passed as autoConnect, so a saved button is waited for in the
            // background, while a manual choice connects directly.
            gatt = device.connectGatt(activity, automatic, callback, BluetoothDevice.TRANSPORT_LE)
        }.onFailure { update("${Language.connectionFailedPrefix()}${it.message}") }
        // Only manual attempts get the 20 s limit. The captured `attempt` ensures the timer tears
        // down only that connection. If the user has tapped another device in the meantime, `gatt`
        // differs and the timer does nothing.
        if (!automatic) {
            val attempt = gatt
            handler.postDelayed({
                if (gatt === attempt && !ready) {
                    disconnect()
                    update(Language.notConnectedHoldButtonMessage())
                }
            }, 20_000)
        }
    }

    /**
     * Retries happen only for the saved button. For example, after tapping an unsaved scanned
     * device, a drop leaves `candidateAddress` unequal to the stored address, so no retry is
     * scheduled.
     */
    private fun reconnectLater() {
        if (!resumed || learner != null ||
            prefs.getString("blePttAddress", null) != candidateAddress) return
        retry?.let(handler::removeCallbacks)
        val action = Runnable { retry = null; connectSaved() }
        retry = action
        // The 1.5 s delay goes through `connectSaved`, which again checks permission, the adapter
        // state and that no connection exists.
        handler.postDelayed(action, 1_500)
    }

    private fun notification(gattRef: BluetoothGatt, id: UUID, value: ByteArray) {
        handler.post {
            // Stale connections, notifications before the descriptor write has succeeded, and
            // other characteristics are all ignored.
            if (gatt !== gattRef || !ready ||
                id != UUID.fromString(BlePttProtocol.STATE)) return@post
            // An undecodable payload releases any held PTT instead of guessing a state.
            val pressed = BlePttProtocol.pressed(value) ?: run {
                cancel()
                update(Language.unknownButtonSignalMessage())
                return@post
            }
            wake()
            // While learning, presses never reach the gate, and the save button is enabled only
            // once the learner reports complete.
            learner?.let {
                it.input(pressed)
                testDialog?.setMessage(when {
                    it.complete -> Language.pressReleaseDetectedMessage()
                    pressed -> Language.pressedReleaseNowLabel()
                    else -> Language.releasedPressOnceLabel()
                })
                testDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = it.complete
                return@post
            }
            val matchesSavedButton =
                prefs.getString("blePttAddress", null) == candidateAddress
            // Transmission may start only while the activity is resumed and focused, the menu is
            // closed, the connected button is the saved one, and `canStart` agrees.
            val allowed = resumed && activity.hasWindowFocus() &&
                (menu?.isShowing != true) && matchesSavedButton && canStart()
            when (gate.input(pressed, allowed, SystemClock.elapsedRealtime())) {
                // A false return or a runtime exception from `start` cancels the gate, so it does
                // not keep treating the press as an active transmission.
                BlePttGate.Action.START -> try {
                    if (!start()) cancel()
                } catch (e: RuntimeException) {
                    cancel()
                    update(Language.couldNotStartPttMessage())
                }
                BlePttGate.Action.STOP -> stop()
                BlePttGate.Action.NONE -> Unit
            }
        }
    }

    /**
     * The platform calls these methods off the main thread. Each one reposts its work to
     * `handler`, so all state in this class is touched on one thread.
     */
    private val callback = object : BluetoothGattCallback() {
        @Suppress("MissingPermission")
        override fun onConnectionStateChange(
            gattRef: BluetoothGatt,
            status: Int,
            newState: Int
        ) {
            handler.post {
                if (gatt !== gattRef) return@post
                if (status == BluetoothGatt.GATT_SUCCESS &&
                    newState == BluetoothProfile.STATE_CONNECTED
                ) {
                    update(
                        Language.checkingProtocolMessage()
                    )
                    // If discovery cannot even be started, the link is dropped and a retry is
                    // scheduled as if it had disconnected.
                    if (!gattRef.discoverServices()) {
                        disconnect()
                        update(Language.deviceCheckFailedMessage())
                        reconnectLater()
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED ||
                    status != BluetoothGatt.GATT_SUCCESS
                ) {
                    disconnect()
                    learner?.let {
                        // Feeding a release to the learner keeps a press held at the moment of the
                        // drop from staying down in the test.
                        it.input(false)
                        testDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
                            it.complete
                        testDialog?.setMessage(if (it.complete)
                            Language.buttonDetectedDisconnectedMessage()
                        else Language.disconnectedBeforeTestMessage())
                    }
                    update(
                        Language.buttonSleepingMessage()
                    )
                    reconnectLater()
                }
            }
        }

        @Suppress("MissingPermission")
        override fun onServicesDiscovered(gattRef: BluetoothGatt, status: Int) {
            handler.post {
                if (gatt !== gattRef) return@post
                val service = gattRef.getService(UUID.fromString(BlePttProtocol.SERVICE))
                val characteristic = service?.getCharacteristic(UUID.fromString(BlePttProtocol.STATE))
                val descriptor = characteristic?.getDescriptor(cccd)
                // The device must offer the service, a characteristic with NOTIFY, and its
                // configuration descriptor. Otherwise the link is dropped without scheduling a
                // retry.
                if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null ||
                    descriptor == null ||
                    characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0
                ) {
                    disconnect()
                    update(Language.unsupportedBleProfileMessage())
                    return@post
                }
                // This enables delivery only on the phone's side. The descriptor write below asks
                // the device itself to send notifications.
                if (!gattRef.setCharacteristicNotification(characteristic, true)) {
                    disconnect()
                    update(Language.notificationFailedMessage())
                    return@post
                }
                // From API 33 `writeDescriptor` takes the value and returns a status code. Older
                // versions need the value set on the descriptor, and their call returns a boolean.
                val started = if (Build.VERSION.SDK_INT >= 33) gattRef.writeDescriptor(
                    descriptor,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                ) == BluetoothGatt.GATT_SUCCESS
                else {
                    @Suppress("DEPRECATION") descriptor.value =
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION") gattRef.writeDescriptor(descriptor)
                }
                if (!started) {
                    disconnect()
                    update(Language.pttSubscriptionFailedMessage())
                }
            }
        }

        override fun onDescriptorWrite(
            gattRef: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            handler.post {
                if (gatt !== gattRef || descriptor.uuid != cccd) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnect()
                    update(Language.pttSubscriptionRejectedMessage())
                    return@post
                }
                // Reaching this point is the only way to set `ready`, so notifications count only
                // after the device has accepted the subscription.
                ready = true
                verifiedAddress = candidateAddress
                val name = candidateName
                // The status shows whether the connected button is the saved one, which decides if
                // presses can transmit.
                val activeText = if (prefs.getString("blePttAddress", null) ==
                    candidateAddress
                ) Language.pttActiveMessage() else Language.openButtonTestSuffix()
                update("${Language.connectedPrefix()}$name \u00b7 $activeText")
            }
        }

        override fun onCharacteristicChanged(
            gattRef: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Only below API 33 does this overload handle the value. Newer versions deliver the
            // value through the three-argument overload below.
            if (Build.VERSION.SDK_INT < 33) @Suppress("DEPRECATION")
            notification(gattRef, characteristic.uuid, characteristic.value?.clone() ?: byteArrayOf())
        }

        override fun onCharacteristicChanged(
            gattRef: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) = notification(gattRef, characteristic.uuid, value.clone())
    }

    private val scanCallback = object : ScanCallback() {
        @Suppress("MissingPermission")
        override fun onScanResult(type: Int, result: ScanResult) {
            handler.post {
                // A null `scanning` means the scan has stopped, so results that arrive late are
                // dropped.
                scanning ?: return@post
                val device = result.device
                val address = device.address
                if (!devices.containsKey(address)) {
                    devices[address] = device
                    // The advertised name is preferred, then the cached device name, then a fixed
                    // fallback label.
                    val name = result.scanRecord?.deviceName ?: device.name ?: Language.bleDeviceLabel()
                    val container = list ?: return@post
                    container.addView(Button(activity).apply {
                        text = "$name\n$address"
                        // A tap connects manually, so the attempt gets the 20 s timeout and no
                        // autoConnect.
                        setOnClickListener { connect(address, name, false) }
                    })
                }
            }
        }

        override fun onScanFailed(code: Int) {
            handler.post {
                stopScan()
                update("${Language.bluetoothScanFailedPrefix()}$code)")
            }
        }
    }

    @Suppress("MissingPermission")
    private fun stopScan() {
        // The field is cleared first so that pending results and the scan timer see the scan as
        // over even if `stopScan` throws.
        val old = scanning
        scanning = null
        runCatching { old?.stopScan(scanCallback) }
    }

    @Suppress("MissingPermission")
    private fun scan() {
        if (!requirePermission()) return
        val currentAdapter = adapter
        if (currentAdapter == null || !currentAdapter.isEnabled) {
            update(Language.turnOnBluetoothMessage())
            return
        }
        stopScan()
        // Scanning drops the current connection, so a connected button stops working until it is
        // chosen again or `connectSaved` runs.
        disconnect()
        devices.clear()
        list?.removeAllViews()
        val current = adapter?.bluetoothLeScanner
        if (current == null) {
            update(Language.bleScanUnavailableMessage())
            return
        }
        update(Language.scanningHoldButtonMessage())
        scanning = current
        runCatching {
            // A null filter list reports every BLE device in range, using the low-latency mode.
            current.startScan(null, ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
        }.onFailure {
            stopScan()
            update("${Language.cannotScanPrefix()}${it.message}")
        }
        // After 15 s the scan ends. The identity check keeps a timer from an earlier scan from
        // stopping a newer one.
        handler.postDelayed({
            if (scanning === current) {
                stopScan(); update(
                if (devices.isEmpty()) Language.noBleDevicesFoundMessage() else Language.scanCompleteMessage()
            )
            }
        }, 15_000)
    }

    private fun test() {
        // A test needs a finished connection, because the learner only receives input through
        // `notification`.
        if (!ready) {
            update(Language.findButtonFirstMessage())
            return
        }
        cancel()
        learner = BlePttLearn()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(Language.pttButtonTestTitle())
            .setMessage(Language.buttonTestPressReleaseHint())
            .setNegativeButton(Language.cancelLabel(), null)
            .setPositiveButton(Language.saveLabel(), null)
            .create()
        testDialog = dialog
        // Dismissing the dialog by any route ends learning and cancels the gate, so no press
        // remains latched.
        dialog.setOnDismissListener { learner = null; testDialog = null; cancel() }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            // Replacing the positive click listener keeps the dialog open when the preconditions
            // fail or the save fails.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val address = candidateAddress ?: return@setOnClickListener
                // Saving requires that the connected address passed the descriptor write and that
                // the learner has completed.
                if (address != verifiedAddress || learner?.complete != true) return@setOnClickListener
                // `commit` writes synchronously and returns whether it succeeded. On failure the
                // dialog stays open with an error message.
                if (prefs.edit()
                    .putString("blePttAddress", address)
                    .putString("blePttName", candidateName)
                    .commit()
                ) {
                    dialog.dismiss(); menu?.dismiss(); update(Language.pttSavedMessage())
                    // The current connection was already closed, so `connectSaved` reconnects to
                    // the newly saved button with autoConnect.
                    connectSaved()
                } else dialog.setMessage(Language.saveFailedMessage())
            }
        }
        dialog.show()
    }

    /**
     * The menu is rebuilt on each call, and any held PTT is cancelled first.
     */
    fun show() {
        if (!requirePermission()) return
        menu?.dismiss()
        cancel()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 12, 20, 12)
        }
        statusView = TextView(activity).apply {
            text = status
            textSize = 16f
            setPadding(0, 0, 0, 12)
        }
        root.addView(statusView)
        root.addView(TextView(activity).apply {
            text = Language.blePttInfoText()
            textSize = 14f
        })
        // Each menu button calls `wake` before running its action.
        fun add(label: String, action: () -> Unit) = Button(activity).apply {
            text = label
            setOnClickListener { wake(); action() }
        }.also(root::addView)
        add(Language.scanBleButtonLabel()) { scan() }
        add(Language.connectSavedButtonLabel()) { connectSaved() }
        add("Tastentest / Speichern") { test() }
        add(Language.removeButtonLabel()) {
            // Forgetting removes both keys and drops the link, and `reconnectLater` then no longer
            // matches any saved address.
            prefs.edit().remove("blePttAddress")
                .remove("blePttName").commit()
            disconnect(); update(Language.savedButtonRemovedMessage())
        }
        add("Bluetooth-Systemeinstellungen") {
            activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
        list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(Language.bluetoothPttLabel())
            .setView(ScrollView(activity).apply { addView(root) })
            .setNegativeButton(Language.closeLabel(), null)
            .create()
        dialog.setOnDismissListener {
            // Clearing the view references stops scan results and status updates from touching a
            // closed dialog's views.
            stopScan(); statusView = null; list = null; menu = null
            dialog.cancel()
        }
        dialog.show()
        menu = dialog
    }

    /**
     * The request code passed to `requestPermissions`.
     */
    companion object { const val REQUEST = 7901 }
}

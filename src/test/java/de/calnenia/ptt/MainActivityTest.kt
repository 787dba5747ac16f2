/*
 * The D-STAR screen driven as a user would: keys on the face open dialogs, change what the face
 * shows, or start transmissions that the loopback reflector stand-in records. Robolectric plays
 * Android's part for RadioService (binding, started intents, destroy) through ScreenHost.
 */
package de.calnenia.ptt

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import de.calnenia.ptt.stubs.AprsIsServer
import de.calnenia.ptt.stubs.HttpsServer
import de.calnenia.ptt.stubs.ReflectorServer
import java.time.Duration
import java.util.function.Supplier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The phone is online (its default network carries the internet) and plays through its built-in speaker. */
fun onlineWithSpeaker(app: Application) {
    // Marks the active network as having internet and gives it empty link properties, so the app's
    // connectivity checks find a usable default network.
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
    shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties())
    // A single output device, the built-in speaker.
    shadowOf(app.getSystemService(AudioManager::class.java))
        .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
}

/** Builds MainActivity with a real RadioService behind bindService and startForegroundService. */
open class ScreenHost {
    val app = RuntimeEnvironment.getApplication()
    /**
     * The reflector listens on a port chosen at start. port() reads that port back, and open
     * writes it into the preferences the activity loads.
     */
    val reflector: ReflectorServer = ReflectorServer.start(0)
    /**
     * The service is created in open before the activity, and its binder is registered for
     * bindService. The activity therefore binds to this one instance.
     */
    val radio = Robolectric.buildService(RadioService::class.java)
    lateinit var screen: ActivityController<MainActivity>
    val activity: MainActivity get() = screen.get()
    /**
     * The tests depend on this view order. The content view's first child holds the layout; its
     * first child carries the face description and its last child is the PTT button.
     */
    val layout get() = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    val face get() = layout.getChildAt(0).contentDescription.toString()
    val ptt get() = layout.getChildAt(layout.childCount - 1) as Button
    /**
     * Casting to AlertDialog fails if the latest dialog shown is of another kind.
     */
    val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Before fun open() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        onlineWithSpeaker(app)
        // The phone's microphone delivers its samples in real time: 160 every 20 ms.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Each read returns size, so every read is full, and the thread sleeps 20 ms per
                 * 160 samples. A read of 320 samples takes 40 ms.
                 */
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(20L * size / 160) }
            }
        }
        radio.create()
        // Registers the binder from the already-created service, so bindService connects the
        // activity to it rather than creating a second service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioService::class.java), radio.get().onBind(Intent()))
        // Activity.getPreferences names the file after the class, without the application's package.
        app.getSharedPreferences(MainActivity::class.java.name.removePrefix(app.packageName + "."), 0).edit().putString("id", "N0CALL").putString("number", "12345")
            .putString("host", "127.0.0.1").putInt("port", reflector.port()).putString("reflector", "XLX271").putString("module", "A")
            .putInt("hardwarePttKey", KeyEvent.KEYCODE_HEADSETHOOK).putString("sosVoice", "de-DE-espeak").commit()
        // Everything the activity reads on creation is in place before this call: permissions,
        // network, audio, the bound service and the preferences.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * Set by destroyService so that shut does not destroy the service a second time.
     */
    private var serviceDestroyed = false
    /** What Android does with the service once it is stopped and unbound. */
    fun destroyService() { serviceDestroyed = true; radio.destroy() }

    /**
     * The activity goes through pause, stop and destroy before the service is destroyed and the
     * reflector closed.
     */
    @After fun shut() { screen.pause().stop().destroy(); if (!serviceDestroyed) radio.destroy(); reflector.close() }

    /** Runs what is due on the main thread, and each service start the app asked for, as Android would. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Takes each service start the app queued and delivers it with startCommand. The elvis
        // break leaves the loop once none remain.
        while (true) radio.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 1)
    }
    fun waitFor(what: String, condition: () -> Boolean) {
        // start measures real time; clock is Android's uptime at the start and is moved forward to
        // follow it.
        val start = System.nanoTime(); val clock = SystemClock.uptimeMillis()
        while (!condition()) {
            val elapsed = (System.nanoTime() - start) / 1_000_000
            // Fails after 10,000 ms of real time. The message shows the face and the reflector's
            // header, voice and end counts.
            check(elapsed < 10_000) { "timed out: $what · $face · reflector ${reflector.headers().size}/${reflector.voiceFrames().size}/${reflector.ends().size}" }
            // Android's clock keeps pace with real time meanwhile, as on a phone.
            (clock + elapsed - SystemClock.uptimeMillis()).let { if (it > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(it)) }
            // The 10 ms sleep gives the service and reflector threads time between checks.
            idle(); Thread.sleep(10)
        }
    }

    /** Taps a key of the face the way a finger would, through its transparent button. */
    fun press(key: String) {
        val found = ArrayList<View>()
        // Keys are found by a content description containing "KEY · KEY", for example "7 · 7".
        // first() throws if no key matches.
        layout.findViewsWithText(found, "$key · $key", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first().performClick(); idle()
    }

    /**
     * Collects the text and the content description (empty if none) of every TextView under the
     * view, depth first.
     */
    fun texts(view: View = dialog.window!!.decorView): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString(), view.contentDescription?.toString().orEmpty())
        else -> emptyList()
    }
    /**
     * A view of the wanted type is returned alone; its children are not searched.
     */
    fun <T : View> views(type: Class<T>, view: View = dialog.window!!.decorView): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { views(type, view.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Clicks the item with that label. indexOf gives -1 if the dialog has no such item.
     */
    fun item(label: String) { val items = shadowOf(dialog).items.map(CharSequence::toString); shadowOf(dialog).clickOnItem(items.indexOf(label)); idle() }
    fun button(which: Int) { dialog.getButton(which).performClick(); idle() }
    /**
     * Sends one event with down and event time 0, at (1, 1) unless a position is given, then runs
     * what is due.
     */
    fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)); idle() }
    /**
     * Key 7 connects. Linked alone is not enough: the wait also needs the PTT button enabled.
     */
    fun connect() { press("7"); waitFor("linked") { reflector.linked() && ptt.isEnabled } }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ScreenHost() {
    @Test fun serverLoginModuleAndDashboardKeys() {
        // The HTTPS server is open only inside use. The later dashboard check for XRF123 needs no
        // server.
        HttpsServer(443, System.getProperty("stubs.keystore")).use { https ->
            https.pages["/index.php"] = Supplier(reflector::dashboard)
            connect()
            press("4")
            waitFor("dashboard lists the own station") { texts().containsAll(listOf("XLX271 · Dashboard", "N0CALL", "A", "DEXTRA")) }
            // ENTER unlinks. After that, the dialog's positive button leads to a dashboard text
            // with no stations.
            press("ENTER")
            waitFor("unlinked") { !reflector.linked() && face.contains(Language.disconnectedBadge()) }
            button(AlertDialog.BUTTON_POSITIVE)
            waitFor("dashboard without stations") { texts().contains(Language.noStationsConnectedMessage()) }
        }
        press("1")
        assertTrue(shadowOf(dialog).items.map(CharSequence::toString).containsAll(listOf("XLX271E (Echo Test)", Language.manualServerLabel())))
        item(Language.manualServerLabel())
        // The four fields are filled in dialog order: host, port, reflector and module. The face
        // then shows the reflector upper-cased as XRF123.
        views(EditText::class.java).zip(listOf("127.0.0.1", "${reflector.port()}", "xrf123", "Q")).forEach { (field, text) -> field.setText(text) }
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(face, face.startsWith("XRF123Q. " + Language.disconnectedBadge()))
        // Two BACK presses move the module from Q to O.
        press("BACK"); press("BACK")
        assertTrue(face.startsWith("XRF123O."))
        press("4")
        assertTrue(texts().contains(Language.forPrefix() + "XRF123" + Language.noDashboardUrlSuffix()))

        press("2")
        assertTrue(texts().containsAll(listOf(Language.dstarLoginTitle(), "N0CALL", "12345")))
        // A digit in the second field is refused with the terminal-ID message. "b" is accepted and
        // the link comes up.
        views(EditText::class.java)[1].setText("7")
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(texts().contains(Language.selectTerminalIdMessage()))
        views(EditText::class.java)[1].setText("b")
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("connected") { face.contains(". ${Language.connectedBadge()}.") }
        press("1")
        // While connected, the server key is refused with a toast and nothing changes.
        assertEquals(Language.disconnectBeforeServerChangeMessage(), ShadowToast.getTextOfLatestToast())
        press("ENTER")
        waitFor("unlinked") { reflector.unlinks() > 0 && face.contains(Language.disconnectedBadge()) }
    }

    @Test fun pttKeysAndSignalsTransmit() {
        // 73 without a link only gives a toast. The counts below are cumulative over the test:
        // ends reach 1, 2 and 3.
        press("9"); button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Language.noConnectionFor73Message(), ShadowToast.getTextOfLatestToast())
        connect()
        assertEquals(Language.pttHoldLabel(), ptt.text)
        touch(ptt, MotionEvent.ACTION_DOWN)
        waitFor("voice") { reflector.voiceFrames().size > 10 && face.contains("TX · ") }
        touch(ptt, MotionEvent.ACTION_UP)
        waitFor("end of voice") { reflector.ends().size == 1 && ptt.text == Language.pttHoldLabel() }

        // KEYCODE_HEADSETHOOK is the hardware PTT key stored in the preferences, so a down/up pair
        // through dispatchKeyEvent starts and ends a transmission.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        // headers() counts every header the reflector has seen since the start of the test, not
        // only those of this transmission.
        waitFor("hardware PTT") { reflector.headers().size >= 10 }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))
        waitFor("end of hardware PTT") { reflector.ends().size == 2 }

        press("9")
        assertTrue(texts().contains(Language.send73Question()))
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("73 sending") { reflector.headers().size > 10 && face.contains("TX · 73") }
        // While the 73 is being sent, the PTT button shows the cancel label, and pressing it ends
        // that transmission.
        assertEquals(Language.signalCancelLabel(), ptt.text)
        touch(ptt, MotionEvent.ACTION_DOWN)
        waitFor("73 cancelled") { reflector.ends().size == 3 && ptt.text == Language.pttHoldLabel() }

        // The PTT info menu leads to the dialog with the hardware PTT label.
        press("PTTINFO"); item(Language.usePhoneHardwareButtonLabel())
        assertTrue(texts().contains(Language.hardwarePttLabel()))
    }

    @Test fun menuAlarmAndSosTransmit() {
        connect()
        press("MENU")
        assertTrue(shadowOf(dialog).items.map(CharSequence::toString).containsAll(listOf(Language.exitAppLabel(), "ALARM", Language.sosOptionsLabel())))
        item("ALARM")
        waitFor("alarm sent") { reflector.ends().size == 1 && ptt.text == Language.pttHoldLabel() }

        press("MENU"); item(Language.sosOptionsLabel())
        assertTrue(texts().contains(Language.sosHoldInfoText()))
        val hold = views(Button::class.java).first { it.text == Language.sosTransmitHoldLabel() }
        touch(hold, MotionEvent.ACTION_DOWN)
        // After holding for 2,900 ms there is no preparing toast yet; after 200 ms more (3,100 ms
        // in total) there is. The hold threshold therefore lies between these two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_900))
        assertTrue(ShadowToast.getTextOfLatestToast() != Language.sosPreparingMessage())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(Language.sosPreparingMessage(), ShadowToast.getTextOfLatestToast())
        // Releasing the hold starts the spoken SOS, which goes out as one transmission with its
        // own end.
        touch(hold, MotionEvent.ACTION_UP)
        waitFor("SOS speech") { reflector.ends().size == 1 && reflector.headers().size > 5 && face.contains("TX · SOS") }
    }

    @Test fun audioMuteVolumeAndBacklightKeys() {
        press("3")
        assertTrue(texts().containsAll(listOf(Language.toneControlsDbLabel(), Language.transmitTxLabel(), Language.receiveRxLabel())))
        // Moving the bass bar to 4 is stored as txBass 4 at once, before the dialog is confirmed.
        views(SeekBar::class.java)[0].progress = 4
        assertTrue(texts().contains(Language.bassLabel() + " +12 dB"))
        assertEquals(4, activity.getPreferences(0).getInt("txBass", 0))
        button(AlertDialog.BUTTON_POSITIVE)
        // After the tone dialog closes, the next dialog lists only the voice named in the
        // preferences.
        assertEquals(listOf("de-DE-espeak"), shadowOf(dialog).items.map(CharSequence::toString))

        press("PLUS")
        // PLUS raises the volume to 75 percent, as shown at the end of the face text.
        assertTrue(face, face.endsWith("75 Prozent"))
        press("0")
        assertTrue(texts().containsAll(listOf(Language.receiveVolumeTitle(), Language.volumeStepsTitle())))
        val knob = views(VolumeKnob::class.java).single()
        // A tap at the top of the scale picks step 10 of 20; a long press on the centre mutes.
        touch(knob, MotionEvent.ACTION_DOWN, knob.width / 2f, knob.height * 0.1f); touch(knob, MotionEvent.ACTION_UP, knob.width / 2f, knob.height * 0.1f)
        assertTrue(face, face.endsWith("50 Prozent"))
        touch(knob, MotionEvent.ACTION_DOWN, knob.width / 2f, knob.height / 2f)
        // Two seconds of main-looper time between down and up make this a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        touch(knob, MotionEvent.ACTION_UP, knob.width / 2f, knob.height / 2f)
        assertTrue(face, face.endsWith("50 Prozent, stumm"))
        // Key 8 lifts the mute and leaves the volume at 50 percent.
        press("8")
        assertTrue(face, face.endsWith("50 Prozent"))
        // After 61 s without input the layout goes dark. A touch on the activity lights it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue((layout as SpecialRadioLayout).lightsOut)
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(!(layout as SpecialRadioLayout).lightsOut)
    }

    @Test fun gpsAndAprsKeys() {
        // The APRS-IS server listens on 14580 and is closed by use when the test ends.
        AprsIsServer.start(14580).use { aprs ->
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            press("5")
            assertTrue(texts().containsAll(listOf(Language.sendPlaceAsQthOption(), Language.dprsDuringPttOption())))
            // The second checkbox is clicked, then a GPS fix is injected. The face reports its
            // accuracy as ±12 m.
            views(CheckBox::class.java)[1].performClick(); idle()
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
                latitude = 47.5; longitude = 11.08; accuracy = 12f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle()
            assertTrue(face, face.contains("GPS ±12 m"))
            press("APRS")
            assertTrue(texts().contains(Language.aprsInfoText() + BuildConfig.VERSION_NAME))
            // The callsign is typed in lower case, and the packets then start with "N0CALL-9>".
            // The passcode comes from the server class's own passcode function.
            views(EditText::class.java).zip(listOf("n0call-9", "${AprsIsServer.passcode("N0CALL")}")).forEach { (field, text) -> field.setText(text) }
            views(CheckBox::class.java)[0].isChecked = true
            button(AlertDialog.BUTTON_POSITIVE)
            // The wait needs both a position packet (one containing '!') at the server and the
            // APRS call on the face.
            waitFor("APRS position") { aprs.packets().any { it.startsWith("N0CALL-9>") && "!" in it } && face.contains("APRS N0CALL-9") }
        }
    }

    @Test fun infoSwitchesLanguage() {
        press("INFO")
        assertTrue(texts().any { Language.technicalInfoText().trim() in it })
        button(AlertDialog.BUTTON_NEUTRAL)
        // The neutral button switches the language, after which the face shows "NICHT VERBUNDEN"
        // and the hint for the volume key.
        assertTrue(face, face.contains("NICHT VERBUNDEN") && face.contains(Language.connectVolumeKeyHint()))
    }
}

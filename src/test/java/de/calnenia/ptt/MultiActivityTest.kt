/*
 * The M17 screen used as a new user would: keys on MultiFace open dialogs or reach the native
 * engine stand-in, whose snapshot the face shows. Robolectric plays Android's part for MultiService
 * (the started intent becomes a service) and for microphone, speaker and location; the HTTPS
 * stand-in serves the reflector list.
 */
package de.calnenia.ptt

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import de.calnenia.ptt.stubs.HttpsServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MultiActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<MultiActivity>
    private val activity get() = screen.get()
    /**
     * The face is the content view's first child. Its last child is the PTT key.
     */
    private val face get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as MultiFace
    private val ptt get() = face.getChildAt(face.childCount - 1)
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * The fourth entry of the engine snapshot's "modes" array. The tests read its status, active,
     * tx, level and detail from there.
     */
    private val m17 get() = MultiNative.snapshot().getJSONArray("modes").getJSONObject(3)
    /**
     * Parses the saved "config" preference, with "{}" when nothing is saved, so has() checks work
     * before any save.
     */
    private val saved get() = JSONObject(activity.getPreferences(0).getString("config", "{}")!!)

    /** Opens the screen with a saved config (callsign etc.) and, unless asked, without the welcome. */
    private fun open(config: String = """{"callsign":"N0CALL"}""", welcomeSeen: Boolean = true) {
        // Only built, not set up, so the preferences can be written through the activity before
        // its creation reads them.
        screen = Robolectric.buildActivity(MultiActivity::class.java)
        activity.getPreferences(0).edit().putString("config", config).putBoolean("welcomeSeen", welcomeSeen).commit()
        screen.setup(); idle()
    }

    @After fun close() {
        // screen is unset if a test never called open. The engine is stopped and audio marked not
        // ready so the next test starts from a stopped engine.
        if (::screen.isInitialized) screen.pause().stop().destroy()
        MultiNative.nStopAll(); MultiNative.nAudioReady(false)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Advances the main looper by 250 ms, letting timed refreshes of the face run.
     */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    /** Lets the engine's control thread finish its queue, then the main thread run what it posted. */
    private fun settle() { MultiNative.control.submit {}.get(5, TimeUnit.SECONDS); idle() }
    /**
     * Checks every 20 ms. check throws IllegalStateException once the deadline of `seconds` has
     * passed.
     */
    private fun waitFor(seconds: Long = 5, condition: () -> Boolean) { val end = System.nanoTime() + seconds * 1_000_000_000; while (!condition()) { check(System.nanoTime() < end); Thread.sleep(20) } }
    /**
     * Lists the root first, then its children depth first.
     */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    /**
     * Matches the content description exactly and throws if no view has it.
     */
    private fun key(label: String) { views(face).first { it.contentDescription == label }.performClick(); idle() }
    private fun inDialog() = views(dialog.window!!.decorView)
    private fun type(label: String, text: String) = inDialog().filterIsInstance<EditText>().first { it.contentDescription == label }.setText(text)
    private fun press(which: Int = DialogInterface.BUTTON_POSITIVE) { dialog.getButton(which).performClick(); idle() }
    /**
     * Joins the text of every TextView in the dialog, EditTexts included, one per line.
     */
    private fun shown() = inDialog().filterIsInstance<TextView>().joinToString("\n") { it.text }
    /**
     * Dispatches straight to the PTT key at (10, 10) without idling the looper.
     */
    private fun touch(action: Int) = ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))

    private fun connect() {
        // Recording permission is granted before the green handset is pressed. The
        // connectWithoutCallsign test shows that a missing callsign still refuses the start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        key(Language.greenHandsetLabel()); settle(); poll()
    }

    @Test fun opensWithTheFaceInEnglishAndTheWelcome() {
        open(welcomeSeen = false)
        // A width above zero shows the face has been laid out.
        assertTrue(face.getChildAt(0).width > 0)
        listOf("APRS off; configure", "Hold PTT to transmit", "Green handset: connect / disconnect", "Hash: Info", "M17 off; connect / disconnect")
            .forEach { label -> assertTrue(label, views(face).any { it.contentDescription == label }) }
        assertEquals(Language.initialSetupInstructionsText(), shadowOf(dialog).message)
        press(DialogInterface.BUTTON_NEGATIVE)
        // Opening the screen again after the welcome was closed with the negative button does not
        // show it a second time. screen is reassigned so close destroys the new activity.
        screen.pause().stop().destroy(); screen = Robolectric.buildActivity(MultiActivity::class.java).setup()
        assertFalse(dialog.isShowing)
    }

    @Test fun connectShowsTheEngineStatusOnTheFace() {
        open()
        connect()
        assertEquals("CONNECTED", m17.getString("status"))
        assertTrue(views(face).any { it.contentDescription == "M17 active; connect / disconnect" })
        assertEquals(MultiService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A second press of the green handset disconnects: the engine is no longer active and the
        // service is stopped.
        connect()
        assertFalse(m17.getBoolean("active"))
        assertEquals(MultiService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun connectWithoutCallsignIsRefused() {
        open("{}")
        connect()
        assertFalse(m17.getBoolean("active"))
        // With an empty config there is no callsign. The engine stays inactive and the toast
        // starts with the start-failure message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Language.unableToStartConnectionMessage()))
    }

    @Test fun holdingPttTransmitsTheMicrophoneAndReleasePlaysTheParrot() {
        // A 16000-peak square wave at the microphone; both sides paced at 20 ms a frame as the hardware would.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Square wave: samples 0 to 9 of each twenty are +16000, samples 10 to 19 are
                // -16000.
                Thread.sleep(20); for (i in 0 until size) data[offset + i] = if (i % 20 < 10) 16000 else -16000; return size
            }
        })
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            val samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // Keeps the largest absolute sample played so far.
            while (samples.hasRemaining()) played.accumulateAndGet(Math.abs(samples.get().toInt())) { a, b -> maxOf(a, b) }
            Thread.sleep(20)
        }
        open()
        connect()
        // Robolectric only records the start request, so the service is built from that intent and
        // started here.
        val service = Robolectric.buildService(MultiService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        try {
            waitFor { MultiNative.snapshot().getBoolean("audioReady") }
            touch(MotionEvent.ACTION_DOWN)
            waitFor { m17.getDouble("level") > 0 }
            poll()
            assertEquals(Language.transmittingReleasePttMessage(), ptt.contentDescription)
            // The reported level is the peak over full scale: 16000 / 32768 ≈ 0.488.
            assertEquals(16000 / 32768.0, m17.getDouble("level"), 0.001)
            // Nothing is played while transmitting.
            assertEquals(0, played.get())
            Thread.sleep(200)
            touch(MotionEvent.ACTION_UP)
            // The parrot comes back at the saved volume of 65 %.
            waitFor { played.get() > 0 }
            // 16000 × 0.65 = 10400.
            assertEquals(10400, played.get())
            assertFalse(m17.getBoolean("tx"))
        } finally { service.destroy() }
        // Destroying the service clears audioReady.
        assertFalse(MultiNative.snapshot().getBoolean("audioReady"))
    }

    @Test fun volumeMuteModuleAnd73Keys() {
        open()
        // Default 65, two steps up and one down give 70, in steps of 5: 65 → 70 → 75 → 70.
        key(Language.volumeUpLabel()); key(Language.volumeUpLabel()); key(Language.volumeDownLabel())
        assertEquals(70, saved.getInt("volume"))
        key(Language.muteKeyLabel())
        assertTrue(saved.getBoolean("mute")); assertTrue(MultiNative.snapshot().getBoolean("muted"))
        key(Language.nextModuleLabel())
        assertEquals(3, saved.getInt("m17Module"))
        // The 73 key is refused with a toast while not connected. After connecting it asks for
        // confirmation, which press() gives.
        key("9 73")
        assertEquals(Language.noConnectionFor73Message(), ShadowToast.getTextOfLatestToast())
        connect()
        key("9 73"); press(); poll()
        assertEquals("73", m17.getString("detail")); assertTrue(m17.getBoolean("tx"))
        // While the 73 is on the air the module stays.
        key(Language.previousModuleLabel())
        assertEquals(Language.releasePttBeforeChangeMessage(), ShadowToast.getTextOfLatestToast())
        assertEquals(3, saved.getInt("m17Module"))
    }

    @Test fun serverPickerStoresTheReflectorAndManualEntryIsChecked() {
        open()
        key("1 Server")
        // The picker shows the default reflector's host with UDP port 17000. Selection 1 stores
        // M17-XOR with its host.
        assertTrue(shown().contains("m17-m17.example.org" + Language.udpPortSuffix() + "17000"))
        inDialog().filterIsInstance<Spinner>().first().setSelection(1)
        press()
        assertEquals("M17-XOR", saved.getString("m17Name")); assertEquals("m17-xor.example.org", saved.getString("m17Host"))
        key(Language.selectModuleReflectorLabel())
        inDialog().first { (it as? TextView)?.text == Language.editReflectorManuallyLabel() }.performClick(); idle()
        // 70000 is above the largest UDP port, 65535, so the entry stays open with the port
        // message. 17017 is saved.
        type(Language.reflectorHostLabel(), "127.0.0.1"); type(Language.udpPortLabel(), "70000")
        press()
        assertTrue(shown().contains(Language.enterUdpPortMessage()))
        type(Language.udpPortLabel(), "17017"); press()
        assertEquals(17017, saved.getInt("m17Port"))
        // The picker closed when the manual entry opened, so nothing can overwrite the entry.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        connect()
        key("1 Server")
        // While connected, the server key is refused with a toast.
        assertEquals(Language.disconnectM17BeforeReflectorMessage(), ShadowToast.getTextOfLatestToast())
    }

    @Test fun callsignAndQthGoThroughTheEngineChecks() {
        open("{}")
        key(Language.callsignKeyLabel())
        type(Language.callsignLabel(), "x"); press()
        // The callsign "x" is refused by the engine's check. A QTH in non-Latin script is refused
        // even with a valid callsign.
        assertTrue(shown().contains("Invalid value: callsign"))
        type(Language.qthHint(), "東京"); type(Language.callsignLabel(), "n0call"); press()
        assertTrue(shown().contains("QTH: Enter a place name in Latin letters"))
        type(Language.qthHint(), "Köln"); press()
        // The callsign is saved upper-cased, and the ö in the QTH is saved as "oe".
        assertEquals("N0CALL", saved.getString("callsign")); assertEquals("Koeln", saved.getString("qth"))
    }

    @Test fun audioDialogSetsVolumeAndMicGain() {
        open()
        key("3 Audio")
        val (volume, gain) = inDialog().filterIsInstance<SeekBar>()
        assertTrue(shown().contains("RX / VOL: 65 %"))
        // A progress change alone does not save. The volume is stored only when
        // onStopTrackingTouch reports the end of the drag.
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 40, true)
        assertFalse(saved.has("volume"))
        volume.progress = 40; shadowOf(volume).onSeekBarChangeListener.onStopTrackingTouch(volume)
        assertEquals(40, saved.getInt("volume"))
        // The mic gain label updates as soon as progress changes, but micGain is saved only with
        // the positive button.
        gain.progress = 5
        assertTrue(shown().contains(Language.overallMicLevelLabel() + "+6 dB"))
        press()
        assertEquals(5, saved.getInt("micGain"))
    }

    @Test fun menuRunsTheSelfTestAndSwitchesLanguage() {
        open()
        key(Language.menuKeyLabel())
        // Item 7 of the menu runs the self test. settle waits for the engine, and the result
        // dialog's message includes an SNR figure.
        shadowOf(dialog).clickOnItem(7); settle()
        assertEquals(Language.localM17SelfTestLabel(), shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.toString().contains("SNR"))
        key(Language.menuLabel())
        assertEquals("Deutsch", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        // The neutral button, labelled "Deutsch" while English is active, switches the language to
        // German.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(Language.german)
    }

    @Test fun dashboardKeyOpensTheReflectorsDashboardOrSaysThereIsNone() {
        open()
        key("4 Dashboard")
        assertEquals("M17-M17 · Dashboard", shadowOf(ShadowDialog.getLatestDialog()).title)
        ShadowDialog.getLatestDialog().dismiss(); screen.pause().stop().destroy()
        // A reflector without a known dashboard gives a toast instead of a dialog.
        open("""{"callsign":"N0CALL","m17Name":"URF271"}""")
        key("4 Dashboard")
        assertEquals(Language.forPrefix() + "URF271" + Language.noDashboardUrlSuffix(), ShadowToast.getTextOfLatestToast())
    }

    @Test fun pttSettingsTurnTouchPttOffAndOpenTheHardwareKey() {
        open()
        key(Language.pttSettingsKeyLabel())
        // Unchecking the touch-PTT box saves false at once. The entry for the phone button opens
        // the hardware PTT dialog.
        inDialog().filterIsInstance<CheckBox>().single().performClick()
        assertFalse(saved.getBoolean("touchPtt"))
        inDialog().first { (it as? TextView)?.text == Language.phoneButtonHidLabel() }.performClick(); idle()
        assertEquals(Language.hardwarePttLabel(), shadowOf(dialog).title)
    }

    @Test fun infoShowsTheAppTextWithLinks() {
        open()
        key(Language.infoKeyLabel())
        val body = inDialog().filterIsInstance<TextView>().first { it.text.startsWith(Language.appInfoText()) }
        // The info body is the app text followed by "0", with web links turned into links.
        assertEquals(Language.appInfoText() + "0", body.text.toString())
        assertEquals(Linkify.WEB_URLS, body.autoLinkMask)
        assertEquals("Deutsch", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
    }

    @Test fun redHandsetStopsEverythingAndFinishes() {
        open()
        // Takes the start record of the connect, so the stopped-service record read later belongs
        // to this exit.
        connect(); shadowOf(app).nextStartedService
        // The red handset asks for confirmation. After it, the activity finishes, the engine is
        // inactive and the service is stopped.
        key(Language.redHandsetLabel()); press(); settle()
        assertTrue(activity.isFinishing)
        assertFalse(m17.getBoolean("active"))
        assertEquals(MultiService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun idleDimsTheDisplayAndATouchWakesIt() {
        open()
        // After 61 s without input the face goes dark. A touch on the activity wakes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(face.lightsOut)
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertFalse(face.lightsOut)
    }

    @Test fun aprsKeyStoresLoginForTheEngineAndShowsItsHealth() {
        open()
        key("6 APRS")
        // The dialog shows the health line for all five states false and the current reflector and
        // module.
        assertTrue(shown().contains(AprsHealth.status(false, false, false, false, false)))
        assertTrue(shown().contains("QRV: M17-M17 C"))
        inDialog().filterIsInstance<CheckBox>().single().isChecked = true
        // A callsign without SSID is refused. So is the passcode 99999; 12345 is accepted, and the
        // callsign is saved upper-cased.
        type(Language.aprsCallsignLabel(), "N0CALL"); press()
        assertTrue(shown().contains(Language.enterValidAprsCallsignMessage()))
        type(Language.aprsCallsignLabel(), "n0call-7"); type(Language.aprsIsPasscodeLabel(), "99999"); press()
        assertTrue(shown().contains(Language.enterValidPasscodeMessage()))
        type(Language.aprsIsPasscodeLabel(), "12345"); press()
        assertEquals(listOf(true, "N0CALL-7", "12345"), listOf(saved.getBoolean("aprs"), saved.getString("aprsCallsign"), saved.getString("aprsPasscode")))
        poll()
        assertTrue(views(face).any { it.contentDescription == "APRS on; configure" })
    }

    @Test fun gpsKeyGivesTheEngineAManualOrAndroidPosition() {
        open()
        key("5 GPS")
        inDialog().filterIsInstance<RadioButton>().first { it.text == Language.useManualPositionOption() }.isChecked = true
        // A latitude of 95 is outside −90 to 90 and is refused. The manual position then reaches
        // the engine with accuracy 0.
        type(Language.latitudeLabel(), "95"); press()
        assertTrue(shown().contains(Language.checkDetailsMessage()))
        type(Language.latitudeLabel(), "52.5"); type(Language.longitudeLabel(), "13.4"); press()
        var gps = MultiNative.snapshot().getJSONObject("gps")
        assertEquals(listOf(true, 52.5, 13.4, 0.0), listOf(gps.getBoolean("on"), gps.getDouble("lat"), gps.getDouble("lon"), gps.getDouble("accuracy")))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        key("5 GPS")
        // After switching to the Android location option, the next fix reaches the engine with its
        // 12 m accuracy.
        inDialog().filterIsInstance<RadioButton>().first { it.text == Language.useAndroidLocationOption() }.isChecked = true
        press()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.1; longitude = 11.6; accuracy = 12f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
        gps = MultiNative.snapshot().getJSONObject("gps")
        assertEquals(listOf(true, 48.1, 11.6, 12.0), listOf(gps.getBoolean("on"), gps.getDouble("lat"), gps.getDouble("lon"), gps.getDouble("accuracy")))
    }

    @Test fun reflectorListAndDashboardMapRefreshFromTheHttpsStandIn() {
        // The server on port 443 supplies the reflector list and the dashboard map read through
        // the directory classes.
        HttpsServer(443, System.getProperty("stubs.keystore")).use {
            open()
            // The first TLS handshake of the JVM can take seconds on a loaded machine.
            waitFor(15) { M17Directory.status.startsWith(Language.dvrefListUpdatedPrefix()) }
            // The list holds three names in order. The dashboard for M17-ONE then resolves to the
            // URL from the map.
            assertEquals(listOf("M17-M17", "M17-ONE", "M17-TWO"), M17Directory.read(activity).map { it.name })
            waitFor(15) { M17Dashboards.resolve(activity, "M17-ONE") != null }
            assertEquals("https://reflector-one.example/dashboard/", M17Dashboards.resolve(activity, "M17-ONE"))
        }
    }
}

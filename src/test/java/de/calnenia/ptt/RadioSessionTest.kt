/*
 * The D-STAR session as the app runs it: RadioService started with ACTION_CONNECT for a manual
 * server (the reflector stand-in on 127.0.0.1), RadioAudio with the stand-in codec, the microphone
 * fed through ShadowAudioRecord, the speaker read back through ShadowAudioTrack's data listener and
 * the link sounds through ShadowMediaPlayer. Signal plans pace themselves on SystemClock, so those
 * tests move the clock on by one frame each time the reflector has one more.
 */
package de.calnenia.ptt

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import de.calnenia.ptt.stubs.ReflectorServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Runs RadioService end to end against a local ReflectorServer: a connect starts through
 * onStartCommand, every State the service publishes is collected through observe, and the checks
 * read what the reflector received or what reached the shadow audio track and media players. setUp
 * installs the media, audio and permission hooks before creating the service, and tearDown
 * destroys the service and closes the reflector. await idles the main looper between checks.
 * transmit moves the looper clock on by 20 ms for each frame the reflector has received. The tests
 * cover linking and refusal, receiving, push-to-talk, signal and speech plans, output shaping and
 * reconnect back-off.
 */
@RunWith(RobolectricTestRunner::class)
class RadioSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A var because the recovery test closes it and starts a new server on the same port.
     */
    private var reflector = ReflectorServer.start(0)
    private val controller = Robolectric.buildService(RadioService::class.java)
    private lateinit var radio: RadioService
    /**
     * Every state the service has published, in order; the test never clears it.
     */
    private val states = CopyOnWriteArrayList<RadioService.State>()
    /**
     * The newest state; reading it before any state has arrived throws NoSuchElementException.
     */
    private val state get() = states.last()
    /**
     * One entry for each MediaPlayer the service creates, so last() is the newest sound.
     */
    private val sounds = CopyOnWriteArrayList<ShadowMediaPlayer>()
    private val writes = CopyOnWriteArrayList<ShortArray>()
    /**
     * All samples written to the speaker, joined in write order.
     */
    private val played get() = writes.flatMap { it.toList() }

    @Before fun setUp() {
        onlineWithSpeaker(app)
        // Each sound reports a duration of 300 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> sounds += shadow }
        // Turns each written byte block into 16-bit little-endian samples: the bytes 0x10, 0x27
        // become 10000.
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            writes += ShortArray(data.size / 2).also { ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        // Created only after the hooks above are in place, so its first players and tracks are
        // already recorded.
        radio = controller.create().get()
        radio.observe { states += it }
    }

    @After fun tearDown() { controller.destroy(); reflector.close() }

    /**
     * Runs every main-looper task that is due, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks done after each idle and every 10 ms, and fails with the newest state once millis
     * have passed, 5 s by default.
     */
    private fun await(millis: Long = 5_000, done: () -> Boolean) {
        val end = System.nanoTime() + millis * 1_000_000
        while (true) { idle(); if (done()) return; assertTrue("timed out, last state $state", System.nanoTime() < end); Thread.sleep(10) }
    }

    /**
     * Called with flags 0 and start id 1; the extras give the call sign, address, port, reflector
     * name and module.
     */
    private fun start(name: String, module: String = "A") {
        radio.onStartCommand(Intent(app, RadioService::class.java).setAction(RadioService.ACTION_CONNECT)
            .putExtra(RadioService.EXTRA_ID, "N0CALL").putExtra("host", "127.0.0.1").putExtra("port", reflector.port())
            .putExtra("reflector", name).putExtra("module", module), 0, 1)
    }

    /**
     * Returns only after the service reports the link.
     */
    private fun connect(name: String, module: String = "A") { start(name, module); await { state.linked } }

    // Plays a stream from the reflector and returns what reached the speaker once playback ended.
    private fun receive(frames: Int): List<Short> {
        // Clears earlier writes so that only this stream is returned.
        writes.clear()
        // join returns once the reflector has sent all frames.
        reflector.play("DL1ABC", "ECHO", "Hallo aus Bremen", frames).join()
        // Done when at least 160 samples per frame have been played and the level direction is
        // clear: 40 frames need 6400 samples.
        await { writes.sumOf { it.size } >= frames * 160 && state.levelDirection == null }
        return played
    }

    // Sends a plan and moves the clock on by one frame each time the reflector has received one.
    private fun transmit(send: () -> Boolean): Int {
        // Clears what the reflector holds, so counts and end packets belong to this plan only.
        reflector.clear()
        // The send must be accepted, or no end packet would ever arrive.
        assertTrue(send())
        val end = System.nanoTime() + 15_000_000_000
        var seen = 0
        while (reflector.ends().isEmpty()) {
            assertTrue("plan stalled after $seen frames", System.nanoTime() < end)
            val count = reflector.voiceFrames().size
            // The clock moves only after a new frame has arrived, so the plan releases the next
            // one and none is skipped; between checks the loop polls every 1 ms.
            if (count > seen) { seen = count; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) } else Thread.sleep(1)
        }
        // The plan has ended on air; the service must also leave transmit before the count is
        // read.
        await { !state.transmitting }
        return reflector.voiceFrames().size
    }

    /**
     * Reads the first two AMBE bytes as one unsigned big-endian number: 0x01, 0x02 give 258.
     */
    private fun rms(ambe: ByteArray) = (ambe[0].toInt() and 0xFF) shl 8 or (ambe[1].toInt() and 0xFF)

    @Test fun linksEachProtocolWithSoundsAndShowsRefusal() {
        // The 0.5 volume shows up below as the left volume of the link sound.
        radio.setOutput(0.5f, false)
        connect("XLX271")
        assertEquals(Language.connectedStatusPrefix() + "XLX271A", state.status)
        assertEquals(R.raw.xlx_connected, sounds.last().sourceResId)
        assertEquals(0.5f, sounds.last().leftVolume)
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.last().state)
        radio.disconnect(); idle()
        assertFalse(state.linked)
        assertEquals(Language.disconnectedStatus(), state.status)
        assertEquals(R.raw.xlx_disconnected, sounds.last().sourceResId)
        // The reflector has to count one unlink packet before the next link starts.
        await { reflector.unlinks() == 1 }

        // The server is switched to each name and module C, and the link must use the protocol
        // paired with that name.
        for ((name, protocol) in listOf("DCS001" to ReflectorServer.Protocol.DCS, "REF001" to ReflectorServer.Protocol.DPLUS)) {
            reflector.reflector(name, 'C')
            connect(name, "C")
            assertEquals(Language.connectedStatusPrefix() + name + "C", state.status)
            assertEquals(protocol, reflector.protocol())
            radio.disconnect(); await { !reflector.linked() }
        }

        // A client disconnected and at once connected again keeps its new link: the old receive
        // thread ends without touching it or reporting a failure.
        reflector.reflector("XLX271", 'A')
        val links = AtomicInteger(); val failures = CopyOnWriteArrayList<String>()
        val client = DExtraClient({ _, linked -> if (linked) links.incrementAndGet() }, {}, { _, _, _ -> }, DStarId.parse("N0CALL"),
            DExtraEndpoint.parse("127.0.0.1", reflector.port(), "XLX271", "A"), onFailure = { message, _, _ -> failures += message })
        client.connect(); await { links.get() == 1 }
        client.disconnect(); client.connect(); await { links.get() == 2 }
        // Gives the old receive thread time to end before the failure list is checked.
        Thread.sleep(300)
        assertEquals(listOf<String>(), failures)
        // A linked client accepts startTransmit; the disconnect right after must still unlink it.
        assertTrue(client.startTransmit()); client.disconnect(); await { !reflector.linked() }

        // A refusal is shown; ConnectionRecovery decides when to try again (ConnectionRecoveryTest).
        reflector.answer(ReflectorServer.Answer.NAK)
        // Started without waiting for a link, because the reflector now refuses it.
        start("XLX271")
        await { state.status.startsWith("XLX271A" + Language.loginRejectedSuffix()) }
        assertFalse(state.linked)
    }

    @Test fun receivedStreamShowsCallerTextAndPlaysWithRisingAndFallingLevel() {
        connect("XLX271")
        // 40 frames, so at least 6400 samples reach the speaker.
        val pcm = receive(40)
        assertEquals("DL1ABC / ECHO", state.caller)
        assertEquals("Hallo aus Bremen", state.rxInfo.text)
        // The decoded tone peaks above 5000 at full output.
        assertTrue(pcm.maxOf { abs(it.toInt()) } > 5_000)
        assertTrue(states.any { it.levelDirection == RadioDirection.RX && it.level!! > 0.1f })
        // The level is cleared once playback has ended.
        assertEquals(null, state.level)
    }

    @Test fun pttSendsHeadersMicrophoneFramesWithPlaceTextAndDrainsEncoder() {
        // The microphone hands out 20 ms frames only while the quota lasts, so the test knows
        // exactly how many it spoke.
        val quota = AtomicInteger()
        // Each read waits up to 3 s for quota and then lowers it even after a timeout. It then
        // sleeps 20 ms and fills the buffer with a 440 Hz sine of amplitude 3000 at 8000 samples
        // per second.
        ShadowAudioRecord.setSourceProvider {
            var phase = 0
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val end = System.nanoTime() + 3_000_000_000
                    while (quota.get() <= 0 && System.nanoTime() < end) Thread.sleep(2)
                    quota.decrementAndGet(); Thread.sleep(20)
                    // phase carries on across reads, so frames join into one unbroken sine.
                    for (i in offset until offset + size) data[i] = (3_000 * sin(2 * Math.PI * 440 * phase++ / 8_000)).toInt().toShort()
                    return size
                }
            }
        }
        connect("XLX271")
        radio.setPlaceMessage(PlaceMessage("QTH: Bremen", SystemClock.elapsedRealtime()))
        radio.enableMicrophone(true)
        // PTT is pressed only after the microphone reports ready.
        await { state.micReady }
        radio.pressPtt()
        // All five headers arrive before the microphone gets any quota, so no voice has been sent
        // yet.
        await { reflector.headers().size == 5 }
        quota.set(40)
        await { reflector.voiceFrames().size == 40 }
        radio.releasePtt()
        await { reflector.ends().size == 1 }
        // 40 spoken frames plus the four the encoder still held, which the drain pushed out.
        val frames = reflector.voiceFrames()
        assertEquals(44, frames.size)
        // Sequence numbers run from 0 to 20 and start again: frame 21 has 0 and frame 43 has 1.
        assertEquals(frames.indices.map { it % 21 }, frames.map { it.seq })
        // The first four frames carry level 0, and every frame after them carries speech.
        assertEquals(listOf(0, 0, 0, 0), frames.take(4).map { rms(it.ambe) })
        assertTrue(frames.drop(4).all { rms(it.ambe) > 0 })
        assertTrue(reflector.texts().contains("QTH: Bremen"))
        assertTrue(states.any { it.levelDirection == RadioDirection.TX && it.level!! > 0f })
    }

    @Test fun signalsAndSpeechSendTheirPlansAndSpeechIsMonitored() {
        connect("XLX271")
        assertEquals(SignalPlans.make(TransmitSignal.ZVEI_61116).frameCount, transmit { radio.sendSignal(TransmitSignal.ZVEI_61116) })
        // The first tone starts 500 ms in: frame 25 on air, despite the encoder's delay.
        assertEquals(25, reflector.voiceFrames().indexOfFirst { rms(it.ambe) > 0 })
        assertEquals(SignalPlans.make(TransmitSignal.MORSE_73).frameCount, transmit { radio.sendSignal(TransmitSignal.MORSE_73) })
        // 800 samples of a sine with amplitude 4000.
        val speech = ShortArray(800) { (4_000 * sin(it * 0.4)).toInt().toShort() }
        writes.clear()
        val plan = SignalPlan.speech(speech)
        assertEquals(plan.frameCount, transmit { radio.sendSpeech(speech) })
        // Monitoring plays exactly the plan's frames, in order, through the speaker.
        assertEquals((0 until plan.frameCount).flatMap { plan.frame(it).toList() }, played)
        // Only this plan's end is counted, because transmit cleared the reflector first.
        assertEquals(1, reflector.ends().size)
    }

    @Test fun outputAndToneShapeWhatIsPlayedAndDiagnosticsReportTheLastReception() {
        connect("XLX271")
        // Peak at full output, used as the reference for the checks below.
        val full = receive(15).maxOf { abs(it.toInt()) }
        radio.setOutput(0.25f, false)
        val quarter = receive(15).maxOf { abs(it.toInt()) }
        // The quarter peak must lie within full/20 of full/4: a full peak of 8000 allows 1600 to
        // 2400.
        assertTrue("$quarter vs $full", abs(quarter - full / 4) < full / 20)
        radio.setOutput(1f, false)
        radio.setTone(ToneSettings.TRANSMIT, ToneSettings(0, 0, 0))
        // Zero tone settings for TRANSMIT bring the received peak below 70 % of full.
        assertTrue(receive(15).maxOf { abs(it.toInt()) } < full * 0.7)
        radio.setOutput(1f, true)
        // With the second argument true, every played sample is 0.
        assertTrue(receive(15).all { it.toInt() == 0 })
        val diagnostics = radio.receiveDiagnostics()
        // The 15 frames of the last stream come first, followed by a missing count of 0.
        assertTrue(diagnostics, diagnostics.startsWith(Language.lastReceivedLabel() + ": 15" + Language.missingFramesSuffix() + "0"))
        assertTrue(diagnostics, diagnostics.contains(Language.speakerLevelPrefix()))
        val before = sounds.size
        radio.disconnect(); idle()
        assertEquals(before, sounds.size)
    }

    @Test fun recoveryBacksOffWhileTheReflectorIsGoneAndRelinks() {
        connect("XLX271")
        // Kept so the new server can take the port the service is still trying.
        val port = reflector.port()
        reflector.close()
        // The first retry is announced with 1 s; the 8 s limit allows for the loss to be noticed.
        await(8_000) { state.status.endsWith(Language.newAttemptInSuffix() + "1 s …") }
        // Moving the clock by that second brings the next attempt, which now waits 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { state.status.endsWith(Language.newAttemptInSuffix() + "2 s …") }
        reflector = ReflectorServer.start(port)
        // After the reflector is back, the 2 s wait is moved through and the link must come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await { state.linked }
        assertEquals(Language.connectedStatusPrefix() + "XLX271A", state.status)
    }
}

/*
 * The D-STAR audio bridge between the phone and DExtraClient. The capture thread opens the
 * microphone (8 kHz mono 16 bit) while it is enabled, warms the encoder up and, while a
 * transmission runs, shapes each 20 ms frame with the transmit tone, encodes it and hands it to the
 * client. The play thread waits for received frames in the VoiceBuffer, then opens an AudioTrack on
 * the built-in speaker for the stream (audio focus, speaker volume raised), decodes each frame (lost
 * ones and resets included), applies the receive tone, volume and mute and writes it; a failed
 * attempt is reported and retried after a growing pause. Signal plans run on the caller's thread
 * and own the encoder while they play. Levels are linear RMS amplitudes 0..1, null when a direction
 * ends. Timing uses System.nanoTime like DExtraClient; only the helpers handed the RadioAudio*
 * references use SystemClock.
 */
package de.calnenia.ptt

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import de.calnenia.ptt.codec.AmbeFormat
import de.calnenia.ptt.codec.NativeAmbeCodec
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/** Microphone to reflector and reflector to speaker, with the AMBE codec in between. */
class RadioAudio(
    private val codec: NativeAmbeCodec,
    private val focus: RxAudioFocus,
    private val onReady: (Boolean) -> Unit,
    private val onLevel: (RadioDirection, Float?) -> Unit,
    private val onError: (String) -> Unit,
) : AutoCloseable {
    private val running = AtomicBoolean(false)
    private val buffer = VoiceBuffer()
    private val lease = SpeakerVolumeLease()
    // Held for every encoder use: warm-up, microphone frames, drain and a whole signal plan.
    private val encoderLock = Any()
    private val micLock = Object()
    private var threads = emptyList<Thread>()

    @Volatile private var volume = 1f
    @Volatile private var muted = false
    @Volatile private var transmitTone = ToneSettings.TRANSMIT
    @Volatile private var receiveTone = ToneSettings.FLAT
    @Volatile private var micWanted = false
    // The client of the running microphone transmission; null while none runs.
    @Volatile private var txClient: DExtraClient? = null
    @Volatile private var chirp: ShortArray? = null

    // Receive figures; the VoiceBuffer counts are shown relative to the start of the last stream.
    @Volatile private var rxStream = 0
    @Volatile private var since = buffer.stats()
    @Volatile private var playbackStarts = 0
    @Volatile private var underruns = 0
    @Volatile private var reserveMs = 0L
    @Volatile private var decoderMaxMs = 0L
    @Volatile private var outputError = ""
    @Volatile private var outputFailed = false
    @Volatile private var speakerLevel: String? = null
    // Frames written to the current track, for the audio reserve; play thread only.
    private var written = 0

    fun start() {
        if (!running.compareAndSet(false, true)) return
        threads = listOf(Thread(::play, "RadioAudio-play"), Thread(::capture, "RadioAudio-capture")).onEach { it.start() }
    }

    fun setVolume(v: Float) { volume = v.coerceIn(0f, 1f) }
    fun setMuted(m: Boolean) { muted = m }
    fun setTransmitTone(t: ToneSettings) { transmitTone = t }
    fun setReceiveTone(t: ToneSettings) { receiveTone = t }

    fun setMicrophoneEnabled(enabled: Boolean) { micWanted = enabled; synchronized(micLock) { micLock.notifyAll() } }

    fun receive(streamId: Int, sequence: Int, ambe: ByteArray) {
        if (streamId != rxStream) { rxStream = streamId; since = buffer.stats(); playbackStarts = 0; decoderMaxMs = 0 }
        buffer.offer(streamId, sequence, ambe, now())
    }

    fun clearReceive() = buffer.clear()

    fun receiveDiagnostics(): String {
        val s = buffer.stats()
        return Language.lastReceivedLabel() + ": " + (s.packets - since.packets) +
            Language.missingFramesSuffix() + (s.missing - since.missing) + Language.duplicatesSuffix() + (s.duplicates - since.duplicates) +
            Language.rebufferingSuffix() + (s.rebufferings - since.rebufferings) + Language.playbackStartsSuffix() + playbackStarts +
            Language.lateCountSuffix() + (s.late - since.late) + Language.bufferCorrectionsSuffix() + (s.resyncs - since.resyncs) +
            Language.audioUnderrunsSuffix() + underruns + Language.audioReserveSuffix() + reserveMs + Language.networkTargetSuffix() + s.delayMs +
            Language.decoderMaximumSuffix() + decoderMaxMs + Language.outputErrorSuffix() + outputError.ifEmpty { "—" } +
            "\n" + (speakerLevel ?: Language.speakerLevelInactiveText())
    }

    /** Plays a short rising tone on the speaker before a press goes on air; blocks for its length. */
    fun playTransmitChirp(active: () -> Boolean) {
        if (muted) return
        val gain = 6_000 * volume
        chirp = ShortArray(CHIRP_SAMPLES) { i -> val t = i.toDouble() / RATE; (gain * sin(2 * PI * (800 * t + 4_000 * t * t))).toInt().toShort() }
        val end = now() + CHIRP_SAMPLES * 1_000L / RATE
        while (active() && now() < end) Thread.sleep(5)
        chirp = null
    }

    fun startTransmit(client: DExtraClient): Boolean = synchronized(encoderLock) {
        XombeTxPipeline.prepare(RadioAudioStartTransmitResetEncoder(codec))
        if (!client.startTransmit()) return false
        txClient = client
        true
    }

    /** Flushes the encoder's look-ahead into the stream, then ends it when terminateStream is set. */
    fun stopTransmit(terminateStream: Boolean) {
        val client = synchronized(encoderLock) {
            val client = txClient ?: return
            txClient = null
            XombeTxPipeline.drain(codec.encoderDelayFrames(), { running.get() }, RadioAudioStopTransmitElapsedRealtime,
                RadioAudioStopTransmitSleep, RadioAudioStopTransmitEncode(codec)) { client.transmit(it) }
            client
        }
        if (terminateStream) client.stopTransmit()
        onLevel(RadioDirection.TX, null)
    }

    /** Sends a whole plan as one stream at frame pace; monitor gets a local copy of each frame. */
    internal fun transmitSignal(client: DExtraClient, plan: SignalPlan, monitor: SpeakerMonitor?, active: () -> Boolean) {
        try {
            synchronized(encoderLock) {
                if (!active()) throw IllegalStateException(Language.toneSequenceCancelledBeforeTx())
                if (!client.startTransmit()) throw IllegalStateException(Language.dextraTransmitterNotReady())
                try {
                    val encode = RadioAudioTransmitSignalOwnedEncode(codec)
                    val delay = codec.encoderDelayFrames()
                    XombeTxPipeline.prepare(RadioAudioTransmitSignalOwnedResetEncoder(codec))
                    XombeTxPipeline.prime(plan, delay, encode)
                    var index = 0
                    SignalPlayback.run(plan, RadioAudioTransmitSignalElapsedRealtime, { Thread.sleep(it) }, active) { pcm ->
                        client.transmit(encode(XombeTxPipeline.automaticInput(plan, index++, delay)))
                        monitor?.offer(pcm)
                        onLevel(RadioDirection.TX, level(pcm))
                    }
                } finally {
                    client.stopTransmit()
                }
            }
        } finally {
            monitor?.close()
            onLevel(RadioDirection.TX, null)
        }
    }

    override fun close() {
        running.set(false); micWanted = false
        synchronized(micLock) { micLock.notifyAll() }
        threads.forEach { it.join(2_000) }
    }

    // Retries failed play attempts with a pause that doubles up to 5 s; a started attempt resets it.
    private fun play() {
        val attempt = RadioAudioPlayAttempt(this)
        val active = RadioAudioPlayGet(running)
        var pause = 250L
        while (active()) {
            try {
                attempt { pause = 250L; if (outputFailed) { outputFailed = false; onError("") } }
            } catch (error: Exception) {
                if (!active()) break
                // A chirp belongs to its press; the retry waits for new audio instead.
                chirp = null
                outputError = error.message ?: Language.playbackStoppedUnexpectedlyMessage(); outputFailed = true
                onError(Language.audioOutputLabel() + ": " + outputError)
                RadioAudioPlaySleep(pause); pause = minOf(pause * 2, 5_000L)
            }
        }
    }

    /**
     * Waits for received audio or a chirp, then plays it on the built-in speaker until 250 ms pass
     * without a frame. started runs once the track plays on the speaker.
     */
    internal fun playAttempt(started: () -> Unit) {
        var first: VoiceBuffer.Frame? = null
        while (running.get() && chirp == null) { first = buffer.poll(now()); if (first != null) break; Thread.sleep(5) }
        if (!running.get()) return
        val manager = focus.audio
        val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val speaker = SpeakerOutputPolicy.choose(devices.map { SpeakerOutputPolicy.Sink(it.id, it.type) })?.let { id -> devices.first { it.id == id && it.type == SpeakerOutputPolicy.BUILTIN_SPEAKER } }
            ?: throw IllegalStateException(Language.builtInSpeakerUnavailableMessage())
        val minimum = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0) { Language.invalidMinBufferSizeMessage() + minimum }
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(maxOf(minimum, 3_200)).setTransferMode(AudioTrack.MODE_STREAM).build()
        var focused = false
        val stream = AudioManager.STREAM_MUSIC
        try {
            check(track.state == AudioTrack.STATE_INITIALIZED) { Language.invalidAudioTrackBufferMessage() + maxOf(minimum, 3_200) }
            check(track.setPreferredDevice(speaker)) { Language.speakerSelectionRejectedMessage() }
            val maximum = manager.getStreamMaxVolume(stream)
            lease.maximize(manager.getStreamVolume(stream), maximum) { manager.setStreamVolume(stream, it, 0) }
            val level = manager.getStreamVolume(stream)
            speakerLevel = Language.speakerLevelPrefix() + level + if (level >= maximum) Language.maximumSuffix() else Language.limitedBySystemSuffix()
            track.play()
            focused = focus.acquire()
            check(SpeakerOutputPolicy.canPlay(track.routedDevice?.type, focused)) { if (focused) Language.speakerRejectedForOutputMessage() else Language.audioFocusLabel() }
            playbackStarts++
            started()
            val equalizer = TransmitEqualizer(speechVoicing = false)
            var frame = first
            var last = now()
            var rebuffered = false
            while (running.get()) {
                chirp?.let { chirp = null; write(track, it) }
                if (frame == null) frame = buffer.poll(now())
                if (frame == null) {
                    val idle = now() - last
                    if (idle > 250) break
                    if (idle > 40 && !rebuffered) { buffer.rebuffer(now()); rebuffered = true }
                    Thread.sleep(5); continue
                }
                if (frame.resetDecoder) codec.resetDecoder()
                val decodeStart = System.nanoTime()
                val decoded = frame.ambe?.let(codec::decode) ?: codec.decodeLost()
                decoderMaxMs = maxOf(decoderMaxMs, (System.nanoTime() - decodeStart) / 1_000_000)
                equalizer.setTone(receiveTone)
                val shaped = ShortArray(decoded.size) { equalizer.process(decoded[it], 1f) }
                val gain = if (muted) 0f else volume
                write(track, ShortArray(shaped.size) { (shaped[it] * gain).toInt().toShort() })
                underruns = track.underrunCount
                reserveMs = (written - track.playbackHeadPosition) * 1_000L / RATE
                onLevel(RadioDirection.RX, level(shaped))
                frame = null; last = now(); rebuffered = false
            }
        } finally {
            if (focused) focus.release()
            onLevel(RadioDirection.RX, null)
            lease.restore(manager.getStreamVolume(stream), manager.getStreamMaxVolume(stream)) { manager.setStreamVolume(stream, it, 0) }
            runCatching { track.stop() }
            track.release()
            written = 0
        }
    }

    private fun write(track: AudioTrack, pcm: ShortArray) {
        val count = track.write(pcm, 0, pcm.size)
        if (count < 0) throw IllegalStateException(Language.audioTrackWriteError() + count)
        written += count
    }

    // Keeps the microphone open while it is enabled and feeds the running transmission.
    private fun capture() {
        val encode = RadioAudioCaptureEncode(codec)
        val frame = ShortArray(AmbeFormat.PCM_SAMPLES_PER_FRAME)
        val equalizer = TransmitEqualizer()
        val active = { running.get() && micWanted }
        while (running.get()) {
            synchronized(micLock) { while (running.get() && !micWanted) micLock.wait() }
            if (!running.get()) break
            val record = try { openMicrophone(encode) } catch (error: Exception) {
                micWanted = false; onReady(false); onError(Language.microphoneInputPrefix() + Language.unavailableLabel()); continue
            }
            try {
                onReady(true)
                while (MicrophoneFrame.read(frame, active, record::read)) {
                    val client = txClient ?: continue
                    synchronized(encoderLock) {
                        if (txClient !== client) return@synchronized
                        equalizer.setTone(transmitTone)
                        val shaped = ShortArray(frame.size) { equalizer.process(frame[it], TransmitEqualizer.FIXED_MIC_GAIN) }
                        client.transmit(encode(shaped))
                        onLevel(RadioDirection.TX, level(shaped))
                    }
                }
                check(!active()) { Language.microphoneInputPrefix() + Language.unavailableLabel() }
            } catch (error: Exception) {
                micWanted = false; onError(error.message ?: (Language.microphoneInputPrefix() + Language.unavailableLabel()))
            } finally {
                runCatching { record.stop() }
                record.release()
                onReady(false)
            }
        }
    }

    private fun openMicrophone(encode: (ShortArray) -> ByteArray): AudioRecord {
        val minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0) { Language.invalidMinBufferSizeMessage() + minimum }
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, 3_200))
        try {
            check(record.state == AudioRecord.STATE_INITIALIZED) { Language.microphoneInputPrefix() + Language.unavailableLabel() }
            synchronized(encoderLock) { TxPreparation.warmUp(RadioAudioCaptureResetEncoder(codec), encode) }
            record.startRecording()
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { Language.microphoneInputPrefix() + Language.unavailableLabel() }
            return record
        } catch (error: Exception) {
            record.release(); throw error
        }
    }

    private fun now() = System.nanoTime() / 1_000_000

    private companion object {
        const val RATE = AmbeFormat.SAMPLE_RATE
        const val CHIRP_SAMPLES = 800

        fun level(pcm: ShortArray): Float =
            (sqrt(pcm.sumOf { it.toDouble() * it } / pcm.size) / 32_768.0).toFloat().coerceIn(0f, 1f)
    }
}

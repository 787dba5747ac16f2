/*
 * Foreground service that carries the multimode engine's audio while MultiActivity has a mode
 * connected. It is the instance MultiTransport.srv takes its network from. One thread records
 * 8 kHz mono 16-bit frames through MicrophoneFrame into nCapture, another writes what nPlayback
 * fills to an AudioTrack; nAudioReady tells the engine when both run and when they stop, so PTT is
 * only possible while audio flows. A failure stops both and is shown as a toast.
 */
package de.calnenia.ptt

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.widget.Toast
import kotlin.concurrent.thread

class MultiService : Service() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because the two worker threads read it in their loops while the main thread and
     * fail clear it.
     */
    @Volatile private var running = false
    /**
     * The capture and playback threads of the current start; onDestroy joins them.
     */
    private var workers = emptyList<Thread>()
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        // Published here so MultiTransport.srv finds the service; onDestroy clears it again.
        super.onCreate(); instance = this
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, Language.radioServiceNotificationTitle(), NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start that arrives after QUIT has begun is dropped at once and is not restarted by the
        // system.
        if (MultiNative.exiting.get()) { stopSelf(startId); return START_NOT_STICKY }
        val open = PendingIntent.getActivity(this, 0, Intent(this, MultiActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // The microphone foreground type lets recording go on while the activity is not visible;
        // the notification reopens MultiActivity.
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(Language.radioServiceNotificationTitle()).setContentText(Language.notificationSubtitle())
            .setContentIntent(open).setOngoing(true).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // Repeated start commands while audio runs only refresh the notification and open no
        // second pair of devices.
        if (!running) start()
        return START_NOT_STICKY
    }

    private fun start() {
        // A failure while opening the devices goes to fail, which also reports nAudioReady(false)
        // to the engine.
        val (record, track) = try { open() } catch (failure: Exception) { return fail(failure.message ?: failure.toString()) }
        running = true
        // Kept across restarts of the audio so only one partial wake lock is held; onDestroy
        // releases it.
        if (wakeLock == null) wakeLock = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "M17:audio").also { it.acquire() }
        workers = listOf(thread(name = "M17-Capture") { capture(record) }, thread(name = "M17-Playback") { play(track) })
        // Sent after both threads exist, so the engine allows PTT only once capture and playback
        // are started.
        MultiNative.nAudioReady(true)
    }

    /** Creates and starts microphone and speaker; what was made is released again when a step fails. */
    private fun open(): Pair<AudioRecord, AudioTrack> {
        // Throws IllegalStateException with the permission text, which start turns into a toast.
        check(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { Language.microphonePermissionNeededMessage() }
        val inBytes = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val outBytes = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive size is an error code from the platform; the smaller value is put into
        // the message.
        check(inBytes > 0 && outBytes > 0) { Language.invalidMinBufferSizeMessage() + minOf(inBytes, outBytes) }
        // FRAME * 16 = 2 560 bytes, or 1 280 samples, which is 160 ms at 8 kHz; a larger platform
        // minimum wins.
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(inBytes, FRAME * 16))
        var track: AudioTrack? = null
        try {
            check(record.state == AudioRecord.STATE_INITIALIZED) { Language.microphoneUnavailablePrefix() + record.state }
            track = try {
                AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(maxOf(outBytes, FRAME * 8)).setTransferMode(AudioTrack.MODE_STREAM).build()
            } catch (failure: Exception) { throw IllegalStateException(Language.createAudioTrackLabel() + " · " + failure.message, failure) }
            check(track.state == AudioTrack.STATE_INITIALIZED) { Language.invalidAudioTrackBufferMessage() + outBytes }
            // Recording starts only after both devices are initialised, so a bad AudioTrack never
            // leaves the microphone running.
            record.startRecording()
            try { track.play() } catch (failure: Exception) { throw IllegalStateException(Language.startAudioTrackLabel() + " · " + failure.message, failure) }
            return record to track
        } catch (failure: Exception) {
            // Whatever exists so far is released before the error is rethrown, so a failed start
            // holds no device.
            record.release(); track?.release()
            throw failure
        }
    }

    private fun capture(record: AudioRecord) {
        val frame = ShortArray(FRAME)
        try {
            // Each 160-sample frame is 20 ms at 8 kHz; the loop ends when MicrophoneFrame.read
            // returns false, and it is given running as a stop check.
            while (MicrophoneFrame.read(frame, { running }, record::read)) MultiNative.nCapture(frame)
        } catch (failure: Exception) {
            // Errors after running was cleared, as happens during a stop, are not reported.
            if (running) fail(Language.microphoneUnavailablePrefix() + failure.message)
        } finally {
            // stop may throw on a recorder that never started; release still runs.
            runCatching { record.stop() }; record.release()
        }
    }

    private fun play(track: AudioTrack) {
        val buffer = ShortArray(FRAME)
        try {
            while (running) {
                // The engine fills a whole frame each time, and the streaming write then holds the
                // loop to the speaker's pace.
                MultiNative.nPlayback(buffer)
                val written = track.write(buffer, 0, buffer.size)
                // A negative result is an AudioTrack error code and ends the loop through the
                // catch.
                check(written >= 0) { Language.audioTrackWriteError() + written }
            }
        } catch (failure: Exception) {
            if (running) fail(Language.writeAudioTrackLabel() + " · " + failure.message)
        } finally {
            // A failing stop is only reported; release still frees the track.
            runCatching { track.stop() }.onFailure { failure -> main.post { toast(Language.drainAudioTrackLabel() + " · " + failure.message) } }
            track.release()
        }
    }

    private fun fail(message: String) {
        // Clearing running also ends the other worker's loop, so one failure stops both capture
        // and playback.
        running = false
        MultiNative.nAudioReady(false)
        main.post { toast(Language.audioErrorTitle() + " · " + message) }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        running = false
        MultiNative.nAudioReady(false)
        // Each worker gets up to one second to finish, so teardown waits at most about two
        // seconds.
        workers.forEach { it.join(1_000) }
        wakeLock?.let { if (it.isHeld) it.release() }
        instance = null
        super.onDestroy()
    }

    companion object {
        /** The running service, or null; MultiTransport.srv reads the network through it. */
        @Volatile var instance: MultiService? = null
            private set
        private const val RATE = 8_000
        /**
         * 160 samples per frame, which is 20 ms at the 8 kHz rate.
         */
        private const val FRAME = 160
        private const val CHANNEL = "multimode"
        private const val NOTIFICATION_ID = 17
    }
}

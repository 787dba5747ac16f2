/*
 * Plays incoming 16-bit PCM frames on the phone's built-in speaker through a streaming AudioTrack
 * built in the constructor, which throws if that speaker is missing or cannot be selected. offer
 * feeds each frame through the buffer and writes without blocking. Any playback failure closes the
 * monitor and reports through failed. offer and close share one lock.
 */
package de.calnenia.ptt

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import de.calnenia.ptt.codec.AmbeFormat

internal class SpeakerMonitor(context: Context, private val failed: (String) -> Unit) :
    AutoCloseable {
    private val lock = Any()
    private val queue = PcmMonitorBuffer()
    /**
     * Counts frames offered so far; the routing check starts only once it reaches 25.
     */
    private var frames = 0
    private var track: AudioTrack? = null

    init {
        val speaker = context.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?: throw IllegalStateException(Language.phoneSpeakerUnavailable())
        // At 8 kHz mono 16-bit, the 960-byte floor below is 480 samples, or 60 ms of audio.
        val minimum = AudioTrack.getMinBufferSize(
            AmbeFormat.SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        check(minimum > 0)
        val created = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(AmbeFormat.SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minimum, 960))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        try {
            // A false result from setPreferredDevice is treated like an uninitialized track.
            check(created.state == AudioTrack.STATE_INITIALIZED && created.setPreferredDevice(speaker)) {
                Language.phoneSpeakerSelectError()
            }
            created.setVolume(1.0f)
            created.play()
            track = created
        } catch (exc: Exception) {
            // The track is not yet stored in track here, so it must be released before rethrowing.
            created.release()
            throw exc
        }
    }

    fun offer(frame: ShortArray): Unit = synchronized(lock) {
        // A null track means close already ran, so later frames are dropped.
        val output = track ?: return
        try {
            frames += 1
            val actual = output.routedDevice
            // After the first frames, fail if the system routed playback away from the built-in speaker.
            if (frames >= 25 && actual != null && actual.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                throw IllegalStateException(Language.phoneSpeakerRejected())
            }
            queue.offer(frame)
            queue.drain { data, offset, count ->
                output.write(data, offset, count, AudioTrack.WRITE_NON_BLOCKING)
            }
        } catch (exc: Exception) {
            // Closing first leaves track null, so later offers return early and do not report
            // again.
            close()
            failed(exc.message ?: Language.localPlaybackFailedMessage())
        }
    }

    override fun close(): Unit = synchronized(lock) {
        val output = track
        track = null
        queue.close()
        output?.let {
            // Each teardown step is wrapped on its own so a throwing pause, flush or stop still
            // reaches release.
            runCatching { it.pause() }
            runCatching { it.flush() }
            runCatching { it.stop() }
            runCatching { it.release() }
        }
    }
}

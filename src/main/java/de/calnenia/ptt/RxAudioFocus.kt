/*
 * Asks Android for transient, ducking audio focus around each received stream, so other media get
 * quieter while the radio speaks, and gives it back afterwards. It also hands RadioAudio the
 * AudioManager for the speaker list and the speaker volume.
 */
package de.calnenia.ptt

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Transient ducking focus for received speech. */
class RxAudioFocus(context: Context) {
    internal val audio: AudioManager = context.getSystemService(AudioManager::class.java)
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .build()

    fun acquire(): Boolean = audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    fun release() { audio.abandonAudioFocusRequest(request) }
}

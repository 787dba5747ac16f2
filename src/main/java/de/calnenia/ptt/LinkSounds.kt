/*
 * Plays the reflector link sounds (R.raw.xlx_connected / xlx_disconnected) through a MediaPlayer at
 * the receive volume; nothing plays while muted. Each player releases itself when its sound ends,
 * and closeAfterPlayback lets a sound still playing finish before nothing more is played.
 */
package de.calnenia.ptt

import android.content.Context
import android.media.MediaPlayer

/** Link and unlink sounds at the output volume; main thread only. */
class LinkSounds(private val context: Context) {
    private var volume = 1f
    private var muted = false
    private var closed = false
    private var player: MediaPlayer? = null

    fun setOutput(volume: Float, muted: Boolean) { this.volume = volume.coerceIn(0f, 1f); this.muted = muted }

    fun play(transition: LinkTransition) {
        if (closed || muted) return
        player?.release()
        player = MediaPlayer.create(context, if (transition == LinkTransition.LINKED) R.raw.xlx_connected else R.raw.xlx_disconnected)?.apply {
            setVolume(volume, volume)
            setOnCompletionListener { done -> done.release(); if (player === done) player = null }
            start()
        }
    }

    // A sound still playing releases itself on completion; an idle player is released at once.
    fun closeAfterPlayback() {
        closed = true
        player?.let { if (!it.isPlaying) { it.release(); player = null } }
    }
}

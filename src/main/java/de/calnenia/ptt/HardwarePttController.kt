/*
 * Turns one learned hardware key into hold-to-talk. The first key-down calls wake and then starts
 * transmission if canStart allows it. Key-up, a 60-second timeout, cancel or close stops it again.
 * The key code is kept in the activity's private preferences and is written by the learn dialog
 * opened from show. The owns flag records whether start succeeded, so stop is only called after a
 * successful start.
 */
package de.calnenia.ptt

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

class HardwarePttController(
    private val activity: Activity,
    private val canStart: () -> Boolean,
    private val start: () -> Boolean,
    private val stop: () -> Unit,
    private val wake: () -> Unit
) : AutoCloseable {
    private val prefs = activity.getPreferences(Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private var held = false
    private var owns = false
    private var closed = false
    /**
     * Posted when transmission starts, so a key that is never released still stops after 60
     * seconds.
     */
    private val timeout = Runnable { cancel() }

    private fun reserved(code: Int) = code in setOf(
        KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_APP_SWITCH
    )

    fun cancel() {
        handler.removeCallbacks(timeout)
        held = false
        // Only a start that returned true is matched by a stop, so repeated cancels call stop at
        // most once.
        if (owns) {
            owns = false
            stop()
        }
    }

    override fun close() {
        closed = true
        cancel()
    }

    fun handle(event: KeyEvent): Boolean {
        // With no stored key the default -1 matches no real key code, so every event passes
        // through unconsumed.
        if (closed || event.keyCode != prefs.getInt(KEY_PREF, -1)) return false
        when (event.action) {
            // Auto-repeated downs, and a second down while the key is already held, are ignored;
            // wake runs even when canStart refuses.
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0 && !held) {
                held = true
                wake()
                if (canStart()) {
                    owns = start()
                    if (owns) handler.postDelayed(timeout, 60_000)
                }
            }
            KeyEvent.ACTION_UP -> cancel()
        }
        return true
    }

    fun show() {
        // Ends any transmission this controller owns before the dialogs take key input.
        cancel()
        val code = prefs.getInt(KEY_PREF, -1)
        AlertDialog.Builder(activity)
            .setTitle(Language.hardwarePttLabel())
            .setMessage(if (code < 0) Language.noButtonConfiguredMessage() else Language.savedPrefix() + KeyEvent.keyCodeToString(code) + Language.holdToTransmitSuffix())
            .setPositiveButton(Language.learnButtonLabel()) { _, _ -> learn() }
            .setNeutralButton(Language.removeLabel()) { _, _ -> prefs.edit().remove(KEY_PREF).apply() }
            .setNegativeButton(Language.backLabel(), null)
            .show()
    }

    private fun learn() {
        var pending = -1
        var pressed = false
        var ready = false
        val dialog = AlertDialog.Builder(activity)
            .setTitle(Language.learnPttButtonLabel())
            .setMessage(Language.pressReleaseButtonOnceHint())
            .setPositiveButton(Language.saveLabel()) { _, _ ->
                if (ready) prefs.edit().putInt(KEY_PREF, pending).apply()
            }
            .setNegativeButton(Language.cancelLabel(), null)
            .create()
        // Save is enabled only after a down followed by an up of the same key. A new down resets
        // the capture, and reserved keys fall through to the system.
        dialog.setOnKeyListener { _, code, event ->
            if (reserved(code)) return@setOnKeyListener false
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                pending = code
                pressed = true
                ready = false
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.setMessage(KeyEvent.keyCodeToString(code) + Language.detectedReleaseNowSuffix())
            }
            if (event.action == KeyEvent.ACTION_UP && pressed && code == pending) {
                pressed = false
                ready = true
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                dialog.setMessage(KeyEvent.keyCodeToString(code) + Language.detectedSaveForPttSuffix())
            }
            true
        }
        dialog.show()
        // AlertDialog creates its buttons during show, so the save button can only be disabled
        // after that call.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    }

    private companion object {
        const val KEY_PREF = "hardwarePttKey"
    }
}

/*
 * Keeps the RX volume label in step with the seek bar and passes the volume on to MultiActivity.
 */
package de.calnenia.ptt

import android.widget.SeekBar
import android.widget.TextView

class RxVolumeSeekListener(
    private val label: TextView,
    private val activity: MultiActivity,
    private val bar: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        label.text = "RX / VOL: $progress %"
        // Drag updates pass false as the second argument; releasing the bar calls setRxVolume
        // again with its default.
        if (fromUser) activity.setRxVolume(progress, false)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) { activity.setRxVolume(bar.progress) }
}

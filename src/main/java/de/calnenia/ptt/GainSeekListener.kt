/*
 * Labels the mic gain seek bar in 3 dB steps.
 */
package de.calnenia.ptt

import android.widget.SeekBar
import android.widget.TextView

class GainSeekListener(private val gainLabel: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress 0 gives -9 dB, 3 gives 0 dB and 5 gives +6 dB; only positive values get a plus
        // sign.
        val db = progress * 3 - 9
        gainLabel.text = "${Language.overallMicLevelLabel()}${if (db > 0) "+" else ""}$db dB"
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}

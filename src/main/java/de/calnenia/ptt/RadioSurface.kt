/*
 * The grain RadioHousing tiles over its front panel: a small grey noise bitmap, made once on first
 * use from a fixed seed, so every start draws the same texture.
 */
package de.calnenia.ptt

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.random.Random

object RadioSurface {
    val grain: Bitmap by lazy {
        val random = Random(271)
        Bitmap.createBitmap(IntArray(64 * 64) { random.nextInt(256).let { Color.rgb(it, it, it) } }, 64, 64, Bitmap.Config.ARGB_8888)
    }
}

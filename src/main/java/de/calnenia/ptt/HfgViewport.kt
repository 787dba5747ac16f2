/*
 * Computes a scale and origin that place the 1024-wide HfG bitmap in a view; for example, an
 * 800x1816 view gives scale 1, x -112 and y 0.
 */
package de.calnenia.ptt

/** Aspect-preserving placement for the 1024-wide HfG bitmap. */
object HfgViewport {
    data class Layout(val scale: Float, val x: Float, val y: Float)

    fun layout(width: Float, height: Float): Layout {
        require(width > 0f && height > 0f)
        val scale = minOf(
            maxOf(width / 800f, height / 1_816f),
            minOf(width / 640f, height / 1_443f)
        )
        val minimumY = -272f * scale
        val y = ((height - 1_816f * scale) / 2f)
            .coerceIn(minimumY, minimumY.coerceAtLeast(height - 1_715f * scale))
        return Layout(scale, (width - 1_024f * scale) / 2f, y)
    }
}

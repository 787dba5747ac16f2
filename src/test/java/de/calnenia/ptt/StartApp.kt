/*
 * Starts one screen the way Android would and shows what it draws: the host's part and no more.
 * `mvn -q test -Dtest=StartApp -Dactivity=MultiActivity` (or MainActivity) creates, starts, resumes
 * and shows the named activity, lets the main looper run, paints its window into
 * target/<Activity>.png and prints the texts and content descriptions on screen.
 */
package de.calnenia.ptt

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val name = System.getProperty("activity") ?: "MultiActivity"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("de.calnenia.ptt.$name") as Class<out Activity>
        val activity = Robolectric.buildActivity(type).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        val root = activity.window.decorView
        val width = 540; val height = 1026
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name → ${file.absolutePath}")
        print(root, "")
    }

    private fun print(view: View, indent: String) {
        val text = (view as? TextView)?.text?.toString().orEmpty()
        val description = view.contentDescription?.toString().orEmpty()
        if (text.isNotBlank() || description.isNotBlank()) println("$indent${view.javaClass.simpleName}: $text" +
            if (description.isNotBlank() && description != text) " [$description]" else "")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}

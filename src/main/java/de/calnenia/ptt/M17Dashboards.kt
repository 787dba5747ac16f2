/*
 * Maintains a map from reflector designators to dashboard URLs, drawn from a JSON host list. parse
 * filters the list, and validUrl decides which URLs are accepted; the dashboard window also calls
 * validUrl for every navigation. resolve looks up one reflector first in a downloaded cache file,
 * then in the bundled asset. refresh downloads a new list on a background thread and replaces the
 * cache only when that list yields at least one entry.
 */
package de.calnenia.ptt

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object M17Dashboards {
    const val SOURCE = "https://m17-project.github.io/hostfiles/M17Hosts.json"

    fun validUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        if (value.length > 2048 || value.any { it < ' ' }) return@runCatching false
        uri.scheme in setOf("http", "https") &&
            !uri.host.isNullOrBlank() && uri.rawUserInfo == null
    }.getOrDefault(false)

    @Throws(JSONException::class)
    fun parse(text: String): Map<String, String> {
        // A missing or non-array reflectors field throws JSONException to the caller.
        val array = JSONObject(text).getJSONArray("reflectors")
        val result = mutableMapOf<String, String>()
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped.
            val item = array.optJSONObject(i) ?: continue
            val name = item.optString("designator")
            val url = item.optString("url").trim()
            // A designator must be at most 8 chars: M17-, URF or VEX followed by uppercase letters
            // or digits. M17-ABC passes, while M17-ABCDE (9 chars) and m17-abc fail. A later
            // duplicate overwrites the earlier entry.
            if (name.length <= 8 && name.matches(Regex("(?:M17-|URF|VEX)[A-Z0-9]+")) &&
                validUrl(url)
            ) result[name] = url
        }
        return result
    }

    private fun cache(context: Context) = AtomicFile(File(context.filesDir,
        "multimode/M17Dashboards.json"))

    fun resolve(context: Context, reflector: String): String? {
        // The cache wins only when it exists, parses and contains the reflector; otherwise the
        // bundled asset is tried, and null is returned if neither has it.
        runCatching { cache(context).openRead().bufferedReader().use { parse(it.readText())[reflector] } }
            .getOrNull()?.let { return it }
        return runCatching {
            context.assets.open("multimode/M17Dashboards.json")
                .bufferedReader().use { parse(it.readText())[reflector] }
        }.getOrNull()
    }

    fun refresh(context: Context) {
        // Returns at once; the download runs on its own thread.
        Thread({
            try {
                val connection = URL(SOURCE).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 7_000
                    connection.readTimeout = 7_000
                    connection.setRequestProperty("User-Agent", "CALNENIA-M17-App/1.9")
                    // A non-200 answer throws and is swallowed below, leaving the cache untouched.
                    require(connection.responseCode == HttpURLConnection.HTTP_OK)
                    val bytes = connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8_192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Caps the download at 1,048,576 bytes; a body one byte larger aborts
                            // the update.
                            require(output.size() + read <= 1_048_576)
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                    // Only a list that parses to at least one reflector may replace the cache.
                    require(parse(bytes.toString(Charsets.UTF_8)).isNotEmpty())
                    val file = cache(context)
                    var stream: FileOutputStream? = null
                    try {
                        // finishWrite commits the new bytes and failWrite discards them, so
                        // resolve reads either the old list or the new one in full.
                        stream = file.startWrite()
                        stream.write(bytes)
                        file.finishWrite(stream)
                    } catch (exception: Exception) {
                        file.failWrite(stream)
                        throw exception
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (ignored: Exception) {
                // A failed update keeps the previously cached list.
            }
        }, "M17-Dashboard-Update").start()
    }
}

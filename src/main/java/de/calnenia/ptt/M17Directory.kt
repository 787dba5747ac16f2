/*
 * Maintains the M17 reflector list: refresh downloads the hosts file on its own thread, validates
 * it and atomically replaces a cached copy under filesDir, while read parses that copy on demand.
 * No callback is made; refresh reports only through the shared volatile status text, so callers
 * see new hosts on their next read.
 */
package de.calnenia.ptt

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

object M17Directory {
    const val SOURCE = "https://m17-project.github.io/hostfiles/M17Hosts.txt"
    const val CREDIT = "Reflektordaten: DVRef · dvref.com · CC BY 4.0; Export: M17 Project"
    @Volatile var status: String = Language.bundledListLabel()
    fun parse(text:String): List<M17Host> = text.lineSequence().mapNotNull {
        val cols = it.substringBefore('#').trim().split(Regex("\\s+"))
        // Keep only rows with a reflector name, a host and a valid port.
        if (cols.size < 3 || cols[0].length > 8 || !cols[0].matches(Regex("(?:M17-|URF|VEX)[A-Z0-9]+"))) return@mapNotNull null
        val port = cols[2].toIntOrNull() ?: return@mapNotNull null
        if (port !in 1..65535 || cols[1].length > 253 || !cols[1].matches(Regex("[A-Za-z0-9.:-]+"))) return@mapNotNull null
        M17Host(cols[0], cols[1], port)
    }.distinctBy { it.name }.sortedBy { it.name }.toList()

    private fun cache(context: Context) =
        AtomicFile(File(context.filesDir, "multimode/M17Hosts.txt"))

    /**
     * Any failure, including having no cache before the first successful refresh, gives an empty
     * list.
     */
    fun read(context: Context): List<M17Host> = runCatching {
        cache(context).openRead().bufferedReader().use { parse(it.readText()) }
    }.getOrDefault(emptyList())

    fun refresh(context: Context) {
        Thread({
            var connection: HttpURLConnection? = null
            try {
                connection = URL(SOURCE).openConnection() as HttpURLConnection
                connection.connectTimeout = 7_000; connection.readTimeout = 7_000
                connection.setRequestProperty("User-Agent", "Example-M17-App/1.0")
                require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                    "HTTP ${connection.responseCode}"
                }
                val bytes = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Reject downloads larger than 512 KiB.
                        require(output.size() + read <= 512 * 1024) { Language.listTooLargeMessage() }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                val text = bytes.toString(Charsets.UTF_8); val hosts = parse(text)
                // Only text that yields at least one host and mentions DVRef is cached; otherwise
                // the previous copy stays.
                require(hosts.isNotEmpty() && text.contains("DVRef")) {
                    Language.invalidReflectorListMessage()
                }
                val file = cache(context)
                var out: FileOutputStream? = null
                // failWrite discards a partial write, so the previous list survives an I/O error.
                try { out = file.startWrite(); out.write(bytes); file.finishWrite(out) }
                catch (e: Exception) { file.failWrite(out); throw e }
                status = Language.dvrefListUpdatedPrefix() + hosts.size +
                    Language.reflectorsCountSuffix()
            } catch (e: Exception) {
                status = Language.updateFailedMessage()
            } finally {
                connection?.disconnect()
            }
        }, "M17-DVRef-Update").start()
    }
}

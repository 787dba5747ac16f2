/*
 * Downloads a dashboard page over HTTPS and returns it as text, with fixed timeouts, no redirects,
 * no caching, a 1 MiB body cap and a cancellation check before each read. fetch rejects non-https
 * URLs, then sets up the connection and checks the status and content type. It streams the body
 * into memory and decodes it with the charset named in Content-Type, using UTF-8 otherwise. The
 * finally block always disconnects, on success and on every error.
 */
package de.calnenia.ptt

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

object DashboardHttpClient {
    /**
     * The open parameter supplies the connection, so a caller can substitute its own
     * HttpURLConnection. The active parameter is polled before every read, and a false result
     * cancels the download.
     */
    fun fetch(
        target: StationDashboard,
        userAgent: String,
        active: () -> Boolean = { true },
        open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    ): String {
        val url = URL(target.url)
        require(url.protocol == "https") { Language.dashboardRequiresHttpsMessage() }
        val connection = open(url)
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        // With redirects off, a 3xx reply fails the HTTP_OK check below, so only the checked https
        // URL is ever read.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "text/html")
        connection.setRequestProperty("User-Agent", userAgent)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${connection.responseCode}")
            val contentType = connection.contentType.orEmpty()
            if (!contentType.contains("text/html", true)) error(Language.noHtmlDashboardMessage())
            // contentLengthLong is -1 when the length is unknown, which passes this check; the
            // per-read size check below still enforces the cap.
            val contentLength = connection.contentLengthLong
            val tooLarge = Language.dashboardResponseTooLargeMessage()
            // Response bodies are limited to 1 MiB.
            if (contentLength > ConnectedStations.MAX_BYTES) error(tooLarge)
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (active() && !Thread.currentThread().isInterrupted) {
                    val count = input.read(buffer)
                    // Reaching end of stream leaves the use block normally, skipping the
                    // cancellation error below.
                    if (count < 0) return@use
                    if (output.size() + count > ConnectedStations.MAX_BYTES) error(tooLarge)
                    output.write(buffer, 0, count)
                }
                // Reading stopped before end of stream.
                error(Language.cancelledMessage())
            }
            // For example, "text/html; charset=ISO-8859-1" decodes as ISO-8859-1, while an unknown
            // name such as "foo" falls back to UTF-8.
            val charset = Regex("""charset\s*=\s*["']?([^;\s"']+)""", RegexOption.IGNORE_CASE)
                .find(connection.contentType.orEmpty())?.groupValues?.get(1)
                ?.let { runCatching { Charset.forName(it) }.getOrDefault(Charsets.UTF_8) }
                ?: Charsets.UTF_8
            return output.toString(charset.name())
        } finally {
            connection.disconnect()
        }
    }
}

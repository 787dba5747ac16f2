/*
 * Shows a dialog listing the stations connected to a dashboard target. Fetching and parsing run on
 * one background thread, and the table is rebuilt on the main thread. show wires the refresh
 * button and starts the first load. Each load disables the button and fetches off-thread, then
 * posts back to update the status, render rows and schedule the next load 30 seconds later. The
 * closed flag and busy, which is only touched on the main thread, keep loads from overlapping or
 * running after close; close acts once.
 */
package de.calnenia.ptt

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class ConnectedDashboardDialog(
    private val activity: Activity,
    private val target: StationDashboard
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Atomic because the fetch callback reads it on the worker thread while main-thread code sets
     * it.
     */
    private val closed = AtomicBoolean(false)
    /**
     * A single daemon thread runs fetches one at a time and does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "StationDashboard").apply { isDaemon = true }
    }
    private val status = TextView(activity).apply {
        textSize = 11f
        setPadding(dp(8), dp(6), dp(8), dp(6))
    }
    private val table = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = ScrollView(activity).apply { addView(table) }
    private var busy = false
    /**
     * Time of the last successful load, null until then; it picks the wording of the loading and
     * failure status.
     */
    private var updated: String? = null
    /**
     * One shared Runnable, so removeCallbacks can find and cancel a scheduled refresh.
     */
    private val refresh = Runnable { load() }
    private val dialog = AlertDialog.Builder(activity)
        .setTitle("${target.name} · Dashboard")
        .setView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(status, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(scroll, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(96)))
        })
        .setNegativeButton(Language.closeLabel(), null)
        .setPositiveButton(Language.refreshLabel(), null)
        .create()

    fun show() {
        // Set before showing, so any dismissal, including the Close button, runs close.
        dialog.setOnDismissListener { close() }
        dialog.show()
        // Replaced after show because the button only exists then; this also stops the default
        // listener from dismissing the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener { load() }
        load()
    }

    fun close() {
        if (closed.compareAndSet(false, true)) {
            // Drops the scheduled refresh and any result post still waiting.
            handler.removeCallbacksAndMessages(null)
            // Interrupts a running fetch; a result posted later is ignored because closed is
            // already set.
            worker.shutdownNow()
            if (dialog.isShowing) dialog.dismiss()
        }
    }

    private fun load() {
        if (closed.get() || busy) return
        // A manual refresh cancels the pending timer, so only one refresh stays scheduled.
        handler.removeCallbacks(refresh)
        busy = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        status.text = updated?.let { "${Language.refreshingLastUpdatePrefix()}$it" }
            ?: Language.loadingStationsMessage()
        worker.execute {
            // Network or parse errors become a failure that is handled on the main thread.
            val result = runCatching {
                ConnectedStations.parse(DashboardHttpClient.fetch(
                    target, "N0CALL-D-XMBE/1.9", { !closed.get() }))
            }
            handler.post {
                // Results arriving after close or dismissal are dropped.
                if (closed.get() || !dialog.isShowing) return@post
                busy = false
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                result.onSuccess {
                    // For example 14:05:09, reused in later loading and failure messages.
                    updated = SimpleDateFormat("HH:mm:ss", Locale.GERMANY)
                        .format(Date())
                    status.text = "${it.size}${Language.connectedStationsSuffix()}" +
                        updated + Language.autoRefreshNote()
                    render(it)
                }.onFailure { error ->
                    status.text = updated?.let {
                        "${Language.refreshFailedShowingDataPrefix()}$it"
                    } ?: "${Language.dashboardUnavailablePrefix()}${error.message ?: Language.networkErrorMessage()}"
                }
                // Rescheduled after both success and failure, so polling continues while the
                // dialog is open.
                handler.postDelayed(refresh, 30_000L)
            }
        }
    }

    private fun render(stations: List<ConnectedStation>) {
        table.removeAllViews()
        // 40 per row including the header, clamped to 96..260 before dp conversion: 1 station
        // gives 80, raised to 96; 10 stations give 440, cut to 260.
        scroll.layoutParams.height = dp((40 * (stations.size + 1))
            .coerceIn(96, 260))
        scroll.requestLayout()
        renderRow(listOf("Station", "Mod.", Language.typeLabel(), Language.durationLabel()), header = true)
        stations.forEachIndexed { index, station ->
            renderRow(listOf(
                if (station.operator.isBlank()) station.callsign else "${station.callsign}\n${station.operator}",
                station.module.ifBlank { "—" },
                station.protocol,
                station.duration
            ), zebra = index)
        }
        // Added below the header row so the column titles still show.
        if (stations.isEmpty()) {
            table.addView(TextView(activity).apply {
                text = Language.noStationsConnectedMessage()
                textSize = 12f
                setPadding(dp(8), dp(12), dp(8), dp(12))
            })
        }
    }

    private fun renderRow(values: List<String>, header: Boolean = false, zebra: Int = 0) {
        table.addView(LinearLayout(activity).apply {
            setBackgroundColor(when {
                header -> Color.rgb(29, 49, 74)
                // Alternates row shades by station index.
                zebra % 2 == 0 -> Color.rgb(35, 44, 56)
                else -> Color.rgb(25, 33, 44)
            })
            // Weights for the four columns; a width of 0 lets the weights divide the row.
            val widths = floatArrayOf(1.8f, 0.45f, 0.75f, 1.2f)
            values.forEachIndexed { index, value ->
                addView(TextView(activity).apply {
                    text = value
                    textSize = 11f
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setTextColor(if (header) Color.WHITE else Color.rgb(237, 243, 250))
                    setPadding(dp(5), dp(6), dp(3), dp(6))
                    gravity = Gravity.CENTER_VERTICAL
                    if (header) {
                        setTypeface(null, Typeface.BOLD)
                        isAccessibilityHeading = true
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    widths[index]))
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun dp(value: Int) =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}

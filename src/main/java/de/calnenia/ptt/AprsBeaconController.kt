/*
 * Beacons positions to APRS-IS from one worker thread that ticks every second while enabled. Each
 * tick checks the location permission and the network, and connects an AprsClient bound to the
 * current network if needed. It then sends any due station status and sends a position once the
 * fix is usable and the schedule allows. Status text is posted to the main thread, and failures
 * close the client and back off.
 */
package de.calnenia.ptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/** Owns APRS-IS availability, fresh-position validation, timing and status messages. */
class AprsBeaconController(
    private val context: Context,
    version: String,
    private val changed: (String) -> Unit,
) : AutoCloseable {
    private val appVersion = AprsCodec.version(version)
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Bumped by every configure() and every network change; ticks and their posted status messages
     * compare it with the value they captured to find out they are stale.
     */
    private val epoch = AtomicInteger()
    /**
     * Cleared with getAndSet(null) by configure(), the watcher and the error handlers, so only one
     * of them closes a given stored client.
     */
    private val client = AtomicReference<AprsClient?>()
    private val preferences = context.getSharedPreferences("aprs_timing", Context.MODE_PRIVATE)
    /**
     * Seeded from the stored wall-clock time of the last beacon (0 when none was stored), so
     * beacon spacing holds across app restarts.
     */
    private val initialWait = AprsSchedule.initialWait(
        preferences.getLong("last", 0L), System.currentTimeMillis(),
    )
    private val stationStatus = AprsStatusSchedule()
    private val timing = AprsSchedule(initialWait, SystemClock.elapsedRealtime())
    @Volatile private var active = false
    @Volatile private var fix: AprsFix? = null
    @Volatile private var network: Network? = null
    private var task: ScheduledFuture<*>? = null
    /**
     * A changed or lost network bumps the epoch, so the running tick abandons its work, and closes
     * the client, so the next connect uses the new network.
     */
    private var watcher = DefaultNetworkWatcher(context, main, { active }) { updated, lost ->
        if (network != updated || lost) {
            network = updated
            epoch.incrementAndGet()
            client.getAndSet(null)?.close()
        }
    }

    fun setFix(value: AprsFix?) { fix = value }

    /**
     * Always tears down first, so repeated calls never leave two loops or two clients;
     * cancel(true) interrupts a tick that is still running.
     */
    fun configure(enabled: Boolean, config: AprsConfig?) {
        active = false
        epoch.incrementAndGet()
        task?.cancel(true)
        task = null
        client.getAndSet(null)?.close()
        if (!enabled || config == null) {
            fix = null
            changed(Language.aprsOffNotTransmittedMessage())
            return
        }
        active = true
        var nextAttempt = 0L
        var failures = 0
        var loginRejected = false
        task = worker.scheduleWithFixedDelay({
            val generation = epoch.get()
            // Text from a tick that configure() or a network change has overtaken is dropped on
            // the main thread.
            fun status(text: String) = main.post {
                if (active && epoch.get() == generation) changed(text)
            }
            try {
                if (!active) return@scheduleWithFixedDelay
                // Only a new configure() call clears this flag; until then no connection is
                // attempted.
                if (loginRejected) {
                    status(Language.aprsLoginRejectedMessage())
                    return@scheduleWithFixedDelay
                }
                val locationGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                val now = SystemClock.elapsedRealtime()
                if (!locationGranted) {
                    status(Language.aprsLocationPermissionMessage())
                } else {
                    val activeNetwork = network
                    if (activeNetwork == null) {
                        status(Language.aprsWaitingInternetMessage())
                    } else if (now >= nextAttempt) {
                        var current = client.get()
                        if (current?.connected != true) {
                            current?.close()
                            current = AprsClient(
                                resolve = { host ->
                                    activeNetwork.getAllByName(host).firstOrNull()
                                        ?: throw UnknownHostException(host)
                                },
                                bind = { activeNetwork.bindSocket(it) },
                            )
                            // The client is stored before connecting, so configure() or the
                            // watcher can close it while it is still connecting.
                            client.set(current)
                            if (!active || epoch.get() != generation) { current.close(); return@scheduleWithFixedDelay }
                            status("${Language.aprsConnectingToPrefix()}${config.callsign} …")
                            current.connect(config, appVersion)
                        }
                        // connect() can block for seconds, so the configuration or the network may
                        // have changed in the meantime.
                        if (!active || epoch.get() != generation) { current.close(); return@scheduleWithFixedDelay }
                        stationStatus.setDesired(AprsRuntime.radioStatus)
                        stationStatus.pending(SystemClock.elapsedRealtime())?.let { text ->
                            current.send(AprsCodec.statusPacket(config, text))
                            stationStatus.sent(text, SystemClock.elapsedRealtime())
                        }
                        // Location must be enabled and the latest fix still usable.
                        val currentFix = fix
                        if (!context.getSystemService(LocationManager::class.java).isLocationEnabled ||
                            currentFix == null || !currentFix.usable(SystemClock.elapsedRealtime())
                        ) {
                            status(Language.aprsStatusWaitingFixMessage())
                            return@scheduleWithFixedDelay
                        }
                        val remaining = timing.remaining(SystemClock.elapsedRealtime())
                        if (remaining > 0L) {
                            // Rounds up, e.g. 1 ms shows 1 s and 30 000 ms shows 30 s, so 0 s is
                            // never shown while waiting.
                            status("APRS ${config.callsign}${Language.nextBeaconInSuffix()}${(remaining + 999) / 1000} s")
                        } else {
                            // The fix is read and checked again at the real send time, since it
                            // may have changed or aged since the check above.
                            fix?.let { value ->
                                val sentAt = SystemClock.elapsedRealtime()
                                if (value.usable(sentAt)) {
                                    current.send(AprsCodec.packet(config, value, sentAt, appVersion))
                                    timing.sent(sentAt)
                                    preferences.edit().putLong("last", System.currentTimeMillis()).apply()
                                    failures = 0
                                    status("APRS ${config.callsign}${Language.positionSentSuffix()}")
                                }
                            }
                        }
                    }
                }
            } catch (_: AprsLoginRejected) {
                // Caught before the general handler, so a rejected passcode schedules no retry and
                // stops all further attempts.
                loginRejected = true
                client.getAndSet(null)?.close()
                status(Language.aprsCheckPasscodeNoPositionMessage())
            } catch (_: Exception) {
                client.getAndSet(null)?.close()
                // Failure counts 0, 1, 2 and 3 or more wait 5, 10, 20 and 30 s; the index is
                // capped, so the table is never overrun.
                val wait = longArrayOf(5_000, 10_000, 20_000, 30_000)[failures.coerceAtMost(3)]
                failures++
                nextAttempt = SystemClock.elapsedRealtime() + wait
                status("${Language.aprsConnectionLostRetryMessage()}${wait / 1000} s")
            }
        }, 0, 1, TimeUnit.SECONDS)
        watcher.refresh()
    }

    override fun close() {
        configure(false, null)
        watcher.close()
        worker.shutdownNow()
    }
}

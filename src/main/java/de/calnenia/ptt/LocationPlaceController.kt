/*
 * Tracks the device position through LocationManager and turns fresh, accurate fixes into a short
 * place-name text by reverse geocoding. Fixes come from the listener or the periodic expiry task
 * and pass through accept. accept filters out stale or imprecise fixes, reports the position and
 * starts at most one lookup. deliver then applies the result on the main thread. A generation
 * counter lets stop, timeouts and disabled location cancel lookups that are still running.
 */
package de.calnenia.ptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * position receives each accepted fix, or null when it is withdrawn; changed receives the current
 * place message (or null) with a status text.
 */
internal class LocationPlaceController(
    private val context: Context,
    private val position: (AprsFix?) -> Unit = {},
    private val wantPlace: () -> Boolean = { true },
    private val changed: (PlaceMessage?, String)->Unit
) : AutoCloseable {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    // One thread and a one-slot queue: while a lookup runs, a newer request replaces any waiting
    // one.
    private val worker = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1),
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )
    private var active = false
    // Bumped whenever pending lookups must be ignored.
    private var generation = 0
    // Set from the start of a lookup until its result, timeout or cancellation; while set, accept
    // still reports positions but starts no lookup.
    private var busy = false
    private var latest: Location? = null
    // The fix used for the last lookup; its distance to new fixes decides whether the text is kept
    // (under 250 m) or dropped (over 500 m).
    private var lookedUp: Location? = null
    private var message: PlaceMessage? = null
    private var lastLookup = 0L
    private var timeout: Runnable? = null

    private val listener = object : LocationListener {
        override fun onLocationChanged(fix: Location) = accept(fix)
        @Deprecated("API 29 compatibility")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {
            if (active && message == null) {
                changed(null, Language.findingCurrentLocationMessage())
            }
        }
        override fun onProviderDisabled(provider: String) {
            // Acts only when location is off entirely; losing one provider while another stays
            // enabled changes nothing.
            if (!manager.isLocationEnabled) {
                generation++; busy = false; message = null; position(null)
                changed(null, Language.enableLocationPhoneMessage())
            }
        }
    }

    // Periodically drops expired place texts and retries the lookup.
    private val expiry = object : Runnable {
        override fun run() {
            if (!active) return
            if (!permitted()) { stop(); return }
            // An empty current text marks an expired message; clearing it lets the retry below
            // start a fresh lookup.
            if (message?.current(SystemClock.elapsedRealtime()) == "") {
                message = null
                changed(null, Language.locationTextExpiredMessage())
            }
            if (!busy && message == null && SystemClock.elapsedRealtime() - lastLookup >= 30_000L) {
                latest?.let(::accept)
            }
            main.postDelayed(this, 5_000L)
        }
    }

    fun start() {
        stop(); active = true
        changed(null, Language.findingCurrentLocationMessage())
        if (!manager.isLocationEnabled) changed(null, Language.enableLocationPhoneMessage())
        if (wantPlace() && !Geocoder.isPresent()) changed(null, Language.noGeocoderMessage())
        val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Without either permission, no listener is registered and expiry is never posted.
        if (!fine && !coarse) return changed(null, Language.locationPermissionRequiredMessage())
        var supported = false
        listOf("gps", "network").forEach { provider ->
            if ((provider != "gps" || fine)) runCatching {
                if (provider in manager.getProviders(false)) {
                    manager.requestLocationUpdates(provider, 30_000L, 0f, listener, Looper.getMainLooper())
                    supported = true
                    if (manager.isLocationEnabled) manager.getLastKnownLocation(provider)?.let(::accept)
                }
            }
        }
        if (!supported) changed(null, Language.noLocationProviderMessage())
        main.post(expiry)
    }

    private fun permitted() = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun accept(fix: Location) {
        if (!active) return
        if (!permitted()) return stop()
        val now = SystemClock.elapsedRealtime()
        // Age in ms on the elapsedRealtime clock, e.g. a fix stamped 10 000 ms before now passes,
        // while future fixes or those over two minutes old are dropped.
        val age = now - fix.elapsedRealtimeNanos / 1_000_000L
        if (!manager.isLocationEnabled || age !in 0..120_000) return
        // A fix without accuracy, or worse than 5 km, withdraws position and text and cancels any
        // pending lookup, yet still becomes latest unless older.
        if (!fix.hasAccuracy() || fix.accuracy > 5_000f) {
            latest?.let { if (fix.elapsedRealtimeNanos < it.elapsedRealtimeNanos) return }
            generation++; busy = false; message = null; latest = Location(fix)
            position(null); return changed(null, Language.positionTooImpreciseMessage())
        }
        latest?.let { if (fix.elapsedRealtimeNanos < it.elapsedRealtimeNanos) return }
        latest = Location(fix)
        position(AprsFix(fix.latitude, fix.longitude, fix.elapsedRealtimeNanos / 1_000_000L, fix.accuracy, fix.provider == LocationManager.GPS_PROVIDER))
        if (!wantPlace() || !Geocoder.isPresent()) { message = null; return changed(null, Language.placeNameUnavailableMessage()) }
        if (lookedUp?.let { fix.distanceTo(it) > 500f } == true) { message = null; changed(null, Language.findingNewLocationMessage()) }
        // Skips when a lookup is running, or when a current text exists, the fix is within 250 m
        // of the looked-up one and the last lookup began under 60 s ago.
        if (busy || message?.current(now)?.isNotEmpty() == true && lookedUp?.let { fix.distanceTo(it) < 250f && now - lastLookup < 60_000L } == true) return

        // deliver and the timeout act only if nothing has bumped generation past this token.
        val token = ++generation
        busy = true; lastLookup = now; lookedUp = Location(fix); message = null
        changed(null, Language.lookingUpPlaceNameMessage())
        timeout?.let(main::removeCallbacks)
        val timeoutTask = Runnable {
            if (active && generation == token) {
                generation++
                busy = false; message = null
                changed(null, Language.locationUnavailableMessage())
            }
        }
        timeout = timeoutTask
        // Without an answer in 15 s, the timeout clears busy so expiry can retry once 30 s have
        // passed since lastLookup.
        main.postDelayed(timeoutTask, 15_000L)
        val geocoder = Geocoder(context, Locale.getDefault())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                geocoder.getFromLocation(fix.latitude, fix.longitude, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) = deliver(token, fix, addresses)
                    override fun onError(errorMessage: String?) = deliver(token, fix, null)
                })
            } catch (_: Exception) {
                deliver(token, fix, null)
            }
        } else {
            // Before API 33 the blocking call runs on the worker; any exception becomes a null
            // address list.
            worker.execute { deliver(token, fix, runCatching { geocoder.getFromLocation(fix.latitude, fix.longitude, 1) }.getOrNull()) }
        }
    }

    private fun deliver(token: Int, location: Location, addresses: List<Address>?) {
        main.post {
            if (!active || generation != token) return@post
            if (!permitted()) return@post stop()
            timeout?.let(main::removeCallbacks)
            timeout = null; busy = false
            // If the device moved over 500 m since the lookup fix, the result is discarded and the
            // newest fix goes back through accept.
            if (latest?.let { it.distanceTo(location) > 500f } == true) {
                message = null
                changed(null, Language.positionChangedMessage())
                latest?.let(::accept)
                return@post
            }
            val address = addresses?.firstOrNull()
            val place = PlaceMessage.choose(address?.locality, address?.subLocality, address?.subAdminArea)
            // Kept only when the formatted text is non-empty and still current at delivery;
            // otherwise the fallback status is shown.
            message = PlaceMessage(PlaceMessage.format(place), location.elapsedRealtimeNanos / 1_000_000L).takeIf { it.text.isNotEmpty() && it.current(SystemClock.elapsedRealtime()).isNotEmpty() }
            changed(message, message?.let { "TX-Text: ${it.text}" } ?: Language.noCurrentPlaceNameMessage())
        }
    }

    fun stop() {
        active = false; generation++; busy = false; latest = null; lookedUp = null; message = null
        position(null); main.removeCallbacks(expiry); timeout?.let(main::removeCallbacks); timeout = null
        runCatching { manager.removeUpdates(listener) }
        changed(null, Language.placeNameOnlyOffLabel())
    }

    // After close, pre-API-33 lookups are silently dropped by the shut-down worker, so only the 15
    // s timeout clears busy.
    override fun close() { stop(); worker.shutdownNow() }
}

/*
 * Place name as QTH: a fix from the location provider goes through LocationPlaceController and
 * reverse geocoding (stubs/ShadowGeocoderTable) to the PlaceMessage sent as slow-data text.
 */
package de.calnenia.ptt

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationPlaceTest {
    @Test fun placeNameBecomesQthText() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The last known GPS location is set before start, so the controller has a fix as soon as
        // it starts and does not need a location update to arrive.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", Location("gps").apply {
            latitude = 47.50; longitude = 11.08; accuracy = 25f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        var place: PlaceMessage? = null
        var text = ""
        val controller = LocationPlaceController(app) { message, status -> place = message; text = status }
        controller.start()
        // Runs the callbacks posted to the main thread, which deliver the place message.
        shadowOf(Looper.getMainLooper()).idle()
        // The place text is cut to 20 characters: "QTH: " (5) plus "Garmisch-Parten" (15). The
        // status line adds the "TX-Text: " prefix.
        assertEquals("QTH: Garmisch-Parten", place?.text)
        assertEquals("TX-Text: QTH: Garmisch-Parten", text)
        controller.close()
    }
}

/*
 * The red handset: exit disconnects, unbinds and stops RadioService, and the activity finishes once
 * the service has stopped its radio worker. Its own class, because AppShutdown stays exiting for
 * the rest of the process.
 */
package de.calnenia.ptt

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityExitTest : ScreenHost() {
    @Test fun powerKeyEndsServiceAndActivity() {
        connect()
        press("POWER")
        assertTrue(texts().contains(Language.exitAppQuestion()))
        button(AlertDialog.BUTTON_POSITIVE)
        waitFor("unlinked") { reflector.unlinks() > 0 }
        assertEquals(RadioService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        destroyService()
        waitFor("finished") { activity.isFinishing }
        assertTrue(AppShutdown.exiting)
    }
}

/*
 * Runs the foreground service under Robolectric through a Host whose controller drives the
 * activity's lifecycle, and checks the service's notification and which capture commands reach the
 * server. The notification helper reads what the service last posted under
 * ForegroundService.FOREGROUND_SERVICE, and text() turns it into a title-and-body pair so each
 * check compares one two-item list. Every test calls Host.store before building a Host, so the
 * service that Host starts reads that stored subscription; the gate test's loop depends on this
 * order.
 */
package com.calreza.homesig

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import com.calreza.homesig.services.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The foreground service, and capture commands behind the purchase gate. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * The shadow NotificationManager keeps the latest notification posted under this id, so each
     * call sees the current text after an update.
     */
    private fun Host.notification(): Notification =
        shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(ForegroundService.FOREGROUND_SERVICE)

    /**
     * Title first, body second, each null when that extra is absent: a notification with only a
     * title reads as [title, null], which is what the resumed check expects.
     */
    private fun Notification.text() = listOf(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT))
        .map { it?.toString() }

    @Test
    fun serviceShowsCommandsWhileTheAppIsPausedAndStopsWithIt() {
        Host.store()
        val host = Host().signIn()
        // Right after sign-in the foreground notification carries the not_listening title; only
        // index 0 is checked, so the body is free here.
        assertEquals(host.activity.getString(R.string.not_listening), shadowOf(host.service).lastForegroundNotification.text()[0])
        // The saved server timestamp is the Firestore handler's timestamp in epoch milliseconds;
        // the !! fails the test if sign-in left that timestamp unset.
        assertEquals(host.service.firestoreHandler.timestamp!!.time, host.service.savedState.serverTimestamp)
        // The system restarting the sticky service hands it no intent.
        assertEquals(Service.START_STICKY, host.service.onStartCommand(null, 0, 2))

        // While the activity is paused the notification reports the server: its body follows the
        // latest detection and it carries two actions.
        host.controller.pause()
        host.serverSends("detection", "MOTION")
        assertEquals(listOf("Listening to the server", "Motion detected"), host.notification().text())
        assertEquals(2, host.notification().actions.size)

        // Resuming puts the title back to not listening with no body, and a detection that arrives
        // while resumed leaves it alone, so the texts before and after it match.
        host.controller.resume()
        val resumed = host.notification().text()
        host.serverSends("detection", "AUDIO")
        assertEquals(listOf("Not listening", null), resumed)
        assertEquals(resumed, host.notification().text())

        // Finishing and then tearing the activity down leaves the stop action as the last service
        // start request.
        host.activity.finish()
        host.controller.pause().stop().destroy()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // generateSequence drains the started-service queue until nextStartedService gives null,
        // and last() takes the newest intent, so earlier start requests can't hide the stop.
        assertEquals(ForegroundService.STOPFOREGROUND_ACTION, generateSequence { app.nextStartedService }.last().action)
        assertEquals(1, app.unboundServiceConnections.size)
    }

    @Test
    fun withoutAVerifiedSubscriptionNoCaptureIsSent() {
        Host.store()
        val host = Host().signIn()
        // receivedCmds is compared with an empty list, so even one command reaching the server
        // fails the test.
        host.menu(R.id.picture)
        assertEquals(listOf<String>(), host.receivedCmds())
        assertEquals(host.activity.getString(R.string.camera_locked), Host.snack(host.activity))
    }

    @Test
    fun verifiedSubscriptionOpensCaptureUntilTheServerDisconnects() {
        // With a verified live_camera_sub, picture goes through the menu and video through the
        // service's VIDEO_ACTION intent; both arrive, in the order they were sent.
        Host.store("live_camera_sub" to Host.subscription())
        val host = Host().signIn()
        host.menu(R.id.picture)
        host.service.onStartCommand(Intent(ForegroundService.VIDEO_ACTION), 0, 2)
        Host.idle()
        assertEquals(listOf("takePicture", "recordVideo"), host.receivedCmds())

        // Once the server reports disconnected, a video request sends nothing and shows
        // not_connected, so the gate also needs the connection, not just the subscription.
        host.serverSends("disconnected")
        host.menu(R.id.video)
        assertEquals(listOf("takePicture", "recordVideo"), host.receivedCmds())
        assertEquals(host.activity.getString(R.string.not_connected), Host.snack(host.activity))
    }

    @Test
    fun gateStaysClosedForExpiredPendingOrUnverifiedSubscriptions() {
        // Three closed cases: an expired subscription, one with paymentState 0, and no
        // verification at all; each round builds a fresh Host so its service reads that stored
        // value.
        for (verification in listOf(Host.subscription(expired = true), Host.subscription(paymentState = 0), null)) {
            Host.store("live_camera_sub" to verification)
            val service = Host().service
            assertFalse(service.savedState.purchaseVerified)
            assertFalse(service.isCamEnabled)
        }
        // Control case: the default subscription() does enable the camera, so the loop's results
        // come from the three cases, not from the setup.
        Host.store("live_camera_sub" to Host.subscription())
        assertTrue(Host().service.isCamEnabled)
    }
}

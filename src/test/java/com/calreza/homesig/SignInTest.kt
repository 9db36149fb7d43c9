/*
 * Drives sign-in, sign-out and the command list through Host, checking which server commands the
 * list shows and in what order. A command stamped before the server time is dropped, a history
 * command replaces the list with the handler's cached commands, and after sign-out the list stays
 * empty. The last tests cover a cancelled account picker, a fragment view rebuilt after sign-in,
 * and Firestore paths put in the unreadable set, whose reads are refused; the app must neither
 * hang on them nor overwrite what is stored.
 */
package com.calreza.homesig

import android.app.Activity
import com.calreza.homesig.util.Command
import com.calreza.homesig.util.Main
import com.calreza.homesig.util.Settings
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Sign-in, sign-out and the command feed. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun signedInAppListsNewCommandsNewestFirstAndSignOutClearsThem() {
        val host = Host().signIn()
        host.serverSends("connected")
        host.serverSends("media", "id;PICTURE;a.jpg")
        // Newest first: the media command, sent second, heads the list.
        assertEquals(listOf("Picture captured", "Connected to the server"), host.listTexts())

        // Here the sign_in_out item signs out; afterwards the list is empty and a later connected
        // command is not added.
        host.menu(R.id.sign_in_out)
        assertEquals(listOf<String>(), host.listTexts())
        host.serverSends("connected")
        assertEquals(listOf<String>(), host.listTexts())
    }

    @Test
    fun commandStampedBeforeServerTimeIsNotShown() {
        val host = Host().signIn()
        // Stamped one minute back, which is earlier than the server time saved at sign-in, so the
        // command is left out.
        host.serverSends("connected", updatedAt = Date(System.currentTimeMillis() - 60_000))
        assertEquals(listOf<String>(), host.listTexts())
    }

    @Test
    fun historyReplacesTheList() {
        val host = Host().signIn()
        host.serverSends("connected")
        // Both detections are cached in the handler and joined into one string; a history command
        // carrying it replaces the connected entry with the cached pair, newest first.
        val history = host.service.firestoreHandler.run {
            sendCommand(Command("detection", "MOTION"), cache = true)
            sendCommand(Command("detection", "AUDIO"), cache = true)
            getCacheAsString()
        }
        host.serverSends("history", history)
        assertEquals(listOf("Noise detected", "Motion detected"), host.listTexts())
    }

    @Test
    fun cancelledSignInLeavesTheAppSignedOut() {
        val host = Host()
        // The sign-in request is the intent the activity started for a result; answering
        // RESULT_CANCELED with no data must leave the user signed out and show sign_in_failed.
        val request = shadowOf(host.activity).nextStartedActivityForResult.intent
        shadowOf(host.activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        Host.idle()
        assertEquals(false, host.service.oAuthHandler.isSigned())
        assertEquals(host.activity.getString(R.string.sign_in_failed), Host.snack(host.activity))
    }

    @Test
    fun signOutReportsSuccess() {
        val host = Host().signIn()
        val signedOut = host.service.oAuthHandler.signOut()
        Host.waitFor("the sign-out") { signedOut.isCompleted }
        assertTrue(signedOut.getCompleted())
    }

    @Test
    fun recreatedViewKeepsOneSignInAndTheFeed() {
        val host = Host().signIn()
        // Detaching and reattaching the shown fragment rebuilds its view; no second sign-in
        // request may start, and the feed must still take new commands.
        val fragment = host.activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        Host.idle()
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)
        host.serverSends("connected")
        assertEquals(listOf("Connected to the server"), host.listTexts())
    }

    @Test
    fun deniedReadsNeitherHangNorOverwriteStoredSettings() {
        val host = Host()
        // serverSettings/1 is refused before sign-in, and the feed still works.
        Host.firestore.unreadable += "serverSettings/1"
        host.signIn()
        host.serverSends("connected")
        assertEquals(listOf("Connected to the server"), host.listTexts())

        // With settings and live session unreadable, getLiveSession must complete with null
        // instead of waiting, and settings written meanwhile must not be overwritten.
        Host.firestore.unreadable += listOf("settings/${host.uid}", "liveSession/${host.uid}")
        val settings = Host.firestore.collection("settings").document(host.uid)
        settings.set(Settings(driveRootFolderName = "Kept"))
        val session = Main.scope.async { host.service.firestoreHandler.getLiveSession() }
        Host.waitFor("the live session") { session.isCompleted }
        assertNull(session.getCompleted())
        // Reads are allowed again first, since get on an unreadable path fails.
        Host.firestore.unreadable.clear()
        assertEquals("Kept", settings.get().result!!.toObject(Settings::class.java)!!.driveRootFolderName)
    }
}

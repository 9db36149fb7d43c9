/*
 * Checks the settings dialog against the Firestore settings document, and the Drive helpers
 * against the Drive server held in Host.drive, whose files map the tests read directly. The
 * credential is shared by the tests that build Drive clients themselves; the token it fetches is
 * the scope-and-account string that GoogleAuthUtil.getToken returns. Drive calls return a Deferred
 * or a Job, so result() and done() wait through Host.waitFor until the call has completed before
 * anything is read.
 */
package com.calreza.homesig

import android.accounts.Account
import android.content.Intent
import android.widget.TextView
import android.widget.ToggleButton
import androidx.lifecycle.MutableLiveData
import com.calreza.homesig.online.DriveServiceTaskHelper
import com.calreza.homesig.online.GDriveHandler
import com.calreza.homesig.util.Settings
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The settings and Drive. */
@RunWith(RobolectricTestRunner::class)
class SettingsDriveTest {
    /**
     * DRIVE_FILE scope and a fixed com.google account; getToken builds the credential's token from
     * exactly these two values.
     */
    private val credential = GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(), setOf(DriveScopes.DRIVE_FILE))
        .apply { selectedAccount = Account("drive@example.com", "com.google") }

    /**
     * getCompleted returns the value, or throws what the call failed with, so a Drive error fails
     * the test with its own exception.
     */
    private fun <T> Deferred<T>.result(): T {
        Host.waitFor("a Drive call") { isCompleted }
        return getCompleted()
    }

    /**
     * A Job that failed or was cancelled also counts as completed, so done() only waits; the check
     * after each call is what catches a failure.
     */
    private fun Job.done() = Host.waitFor("a Drive call") { isCompleted }

    @Test
    fun settingsDialogShowsStoredSettingsAndSavesAChange() {
        val host = Host().signIn()
        host.menu(R.id.settings)
        val dialog = ShadowDialog.getLatestDialog()
        // The default root folder name is "HomeSig " followed by the signed-in email, and that
        // email is also shown as the Drive account.
        assertEquals("HomeSig ${host.email}", dialog.findViewById<TextView>(R.id.rootfolder_text).text.toString())
        assertEquals(host.email, dialog.findViewById<TextView>(R.id.drive_acc_text).text.toString())

        // Flipping the toggle and dismissing saves: motion detection turns on in the stored
        // document and the root folder name is kept.
        dialog.findViewById<ToggleButton>(R.id.motiondetection_toggleButton).isChecked = true
        dialog.dismiss()
        Host.idle()
        // get() on this Firestore completes at once, so result is ready without waiting; the !!
        // fail the test if no settings document was written.
        val saved = Host.firestore.collection("settings").document(host.uid).get().result!!.toObject(Settings::class.java)!!
        assertTrue(saved.motionDetectionEnabled)
        assertEquals("HomeSig ${host.email}", saved.driveRootFolderName)
        assertEquals(host.activity.getString(R.string.settings_saved), Host.snack(host.activity))

        // A dismissed dialog no longer follows the stored settings.
        Host.firestore.collection("settings").document(host.uid).set(saved.copy(motionDetectionEnabled = false))
        Host.idle()
        assertTrue(dialog.findViewById<ToggleButton>(R.id.motiondetection_toggleButton).isChecked)
    }

    @Test
    fun rootFolderFollowsARenameAndAMediaItemOpensItsDriveFile() {
        val host = Host().signIn()
        // A new root folder name written to Firestore must show up on Drive; waitFor polls the
        // server's files until one carries that name.
        Host.firestore.collection("settings").document(host.uid).set(Settings(driveRootFolderName = "Renamed ${host.email}"))
        Host.waitFor("the renamed root folder") { Host.drive.files.values.any { it.metadata["name"].asString == "Renamed ${host.email}" } }

        // A media value reads id;type;name, and clicking the item opens the Drive viewer URL built
        // from the id, here fid7.
        host.serverSends("media", "fid7;VIDEO;v.mp4")
        host.listItems()[0].performClick()
        val opened = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://drive.google.com/file/d/fid7/view", opened.dataString)
    }

    @Test
    fun mediaFileSavedThroughGDriveHandlerCanBeDeleted() {
        // Host.drive is read only for its side effect; the value is not used.
        Host.drive
        val handler = GDriveHandler()
        // init takes the credential and a live settings value holding the root folder name, and
        // yields true once it succeeds.
        assertTrue(handler.init(credential, MutableLiveData(Settings(driveRootFolderName = "Media root"))).result())
        val capture = File.createTempFile("capture", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        // saveMediaFileAsync yields the new Drive id; the bytes, the image/jpeg type for a .jpg,
        // and the temp file's name all reach the server.
        val id = handler.saveMediaFileAsync(capture).result()
        val stored = Host.drive.files.getValue(id)
        assertArrayEquals(byteArrayOf(1, 2, 3), stored.content)
        assertEquals("image/jpeg", stored.metadata["mimeType"].asString)
        assertEquals(capture.name, stored.metadata["name"].asString)
        handler.deleteFileAsync(id).done()
        assertNull(Host.drive.files[id])
    }

    @Test
    fun taskHelperCallsWorkAgainstDrive() {
        // A plain Drive client aimed at the server's root URL, so DriveServiceTaskHelper is tested
        // without GDriveHandler.
        val helper = DriveServiceTaskHelper(Drive.Builder(NetHttpTransport(), GsonFactory(), credential)
            .setRootUrl(Host.drive.rootUrl).build())
        // A quote in a name must not end the query's string early.
        val folder = helper.createFolder("Tom's notes").result()
        assertEquals(folder, helper.getFolderId("Tom's notes").result())
        // A name that isn't found gives an empty string; "Tom" is a prefix of the stored name, so
        // this also shows the match is exact.
        assertEquals("", helper.getFolderId("Tom").result())

        val text = helper.saveTextFile(folder, "a.txt", "one").result()
        assertEquals(text, helper.getFileId(folder, "a.txt").result())
        helper.updateTextFile(text, "two").done()
        assertEquals("two", helper.readFile(text).result())
        helper.renameFile(text, "b.txt").done()
        // After the rename the folder lists exactly one file, b.txt.
        assertEquals(listOf("b.txt"), helper.queryFilesInFolder(folder).result().files.map { it.name })
        // The watch channel's resourceId is the watched file's id.
        assertEquals(text, helper.watchFile(text).result().resourceId)
        helper.deleteFile(text).done()
        // A deleted file is no longer found under its last name, so getFileId gives an empty
        // string.
        assertEquals("", helper.getFileId(folder, "b.txt").result())
    }
}

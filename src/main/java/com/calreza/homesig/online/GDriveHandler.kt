/*
 * Uploads and deletes files in one Drive root folder whose name comes from a settings LiveData.
 * init builds the Drive client, starts finding or creating that folder, and observes settings so a
 * changed folder name repeats the lookup. Its Deferred resumes through onChanged, which setInited
 * fires once a folder id is stored. The save and delete calls need that id, and stop detaches the
 * observer and clears the flag.
 */
package com.calreza.homesig.online

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.calreza.homesig.util.Main
import com.calreza.homesig.util.Settings
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber

class GDriveHandler {
    private var isInited: Boolean = false
    private lateinit var driveServiceTaskHelper: DriveServiceTaskHelper
    private lateinit var settings: MutableLiveData<Settings>

    private var rootFolderId: String = ""
    var driveRootFolderName: String = ""

    /**
     * observeForever hands over the current value at once; init has already copied the name, so
     * that first delivery starts no second lookup.
     */
    private var settingsListener = Observer<Settings> { settings ->
        if (settings.driveRootFolderName != driveRootFolderName) {
            initRootFolder(settings)
        }

        driveRootFolderName = settings.driveRootFolderName
    }

    private fun setInited(value: Boolean) {
        isInited = value
        onChanged(isInited)
    }

    /**
     * init swaps in a lambda that resumes its coroutine and then resets this to a no-op, so a
     * later setInited cannot resume the same continuation twice.
     */
    private var onChanged: (value: Boolean) -> Unit = {}

    // Completes once the root folder has been resolved and the handler reports itself inited
    fun init(credential: GoogleAccountCredential, settings: MutableLiveData<Settings>) : Deferred<Boolean> = Main.scope.async{
        if (isInited) {
            Timber.w("Already inited")
            return@async true
        }
        this@GDriveHandler.settings = settings
        initDrive(credential)
        settings.value?.also {
            initRootFolder(it)
            driveRootFolderName = it.driveRootFolderName
        }
        settings.observeForever(settingsListener)
        return@async suspendCoroutine<Boolean> { cont ->
            onChanged = {
                cont.resume(it)
                onChanged = {}
            }
        }
    }

    internal fun initDrive(credential: GoogleAccountCredential) {

        val httpTransport = AndroidHttp.newCompatibleTransport()
        val jsonFactory: JsonFactory = GsonFactory()

        val driveService = Drive.Builder(httpTransport, jsonFactory, credential)
            .setApplicationName("HomeSig")
            .setRootUrl(System.getProperty("homesig.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
            .build()

        driveServiceTaskHelper = DriveServiceTaskHelper(driveService)

    }

    internal fun initRootFolder(settings: Settings) = Main.scope.launch {
        // An empty id means no folder with that name was found, so one is created and its id
        // stored.
        val folderId = driveServiceTaskHelper.getFolderId(settings.driveRootFolderName).await()
        rootFolderId = if (folderId.isEmpty()) {
            driveServiceTaskHelper.createFolder(settings.driveRootFolderName).await()
        } else {
            folderId
        }
        setInited(true)
    }


    fun saveMediaFileAsync(filePath: File): Deferred<String> {
        if (rootFolderId.isEmpty()) throw RuntimeException(" error")
        // The content type is read from a URL connection to the local file, whose stream is then
        // closed.
        val ct = filePath.toURL().openConnection().let { it.contentType.also { _ -> it.getInputStream().close() } }
        return driveServiceTaskHelper.saveMediaFile(rootFolderId, filePath, filePath.name, ct)
    }

    fun deleteFileAsync(fileId: String) : Job {
        if (rootFolderId.isEmpty()) throw RuntimeException(" error")
        return driveServiceTaskHelper.deleteFile(fileId)
    }

    fun stop() {
        if (!isInited) {
            Timber.w("Not inited")
            return
        }
        // settings is lateinit, but isInited only becomes true after init has assigned it.
        settings.removeObserver(settingsListener)
        setInited(false)
    }


}

package com.calreza.homesig.online

import com.calreza.homesig.util.Main
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.Channel
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import timber.log.Timber

class DriveServiceTaskHelper(private val mDriveService: Drive) {

    /**
     * Create a new folder.
     * @throws IOException
     * @returns folder id
     */
    fun createFolder(folderName:String): Deferred<String>{
        return Main.scope.async(Dispatchers.IO) {
            val file = File()
            // The "root" alias places the folder at the top level of My Drive.
            file.parents = listOf("root")
            file.name = folderName
            file.mimeType = "application/vnd.google-apps.folder"
            // Only the id field is requested, so the returned File carries nothing but the id.
            val googleFile: File = mDriveService.files().create(file).setFields("id").execute()
            googleFile.id
        }
    }

    /**
     * Create a new text file.
     * @throws IOException
     * @returns file id
     */
    fun saveTextFile(
            folderId: String,
            name: String,
            content: String): Deferred<String> {
        return Main.scope.async(Dispatchers.IO) {
            val file = File()
                    .setParents(listOf(folderId))
                    .setMimeType("text/plain")
                    .setName(name)
            val textContent = ByteArrayContent.fromString("text/plain", content)
            val googleFile: File? = mDriveService.files().create(file, textContent).execute()
            // A null response becomes an IOException, so await fails instead of returning a
            // missing id.
            if (googleFile == null) {
                throw IOException("Null result when requesting file creation.")
            }

            googleFile.id
        }
    }

    /**
     * Create a new media file.
     * @throws IOException
     * @returns file id
     */
    fun saveMediaFile(
            folderId: String,
            filePath: java.io.File,
            name: String="Untitled.jpg",
            type: String="image/jpeg"): Deferred<String> {
        return Main.scope.async(Dispatchers.IO) {
            val file = File()
                    .setParents(listOf(folderId))
                    .setName(name)
            val content = FileContent(type, filePath)
            val googleFile: File? = mDriveService.files().create(file, content).execute()
            if (googleFile == null) {
                throw IOException("Null result when requesting file creation.")
            }

            googleFile.id
        }
    }

    /**
     * Update a text file's content.
     * @throws IOException
     */
    fun updateTextFile(fileId: String, content: String): Job {
        // Because this uses launch, an IOException is not rethrown to the caller through the Job
        // the way a Deferred rethrows on await.
        return Main.scope.launch(Dispatchers.IO) {
            // The metadata object is empty, so only the content is replaced and the name and
            // parents stay as they are.
            val file = File()
            val textContent = ByteArrayContent.fromString("text/plain", content)
            mDriveService.files().update(fileId, file, textContent).execute()
        }
    }

    /**
     * Rename a file.
     * @throws IOException
     */
    fun renameFile(fileId: String, name: String): Job {
        return Main.scope.launch(Dispatchers.IO) {
            val file = File().setName(name)
            mDriveService.files().update(fileId, file).execute()
        }
    }

    /**
     * Read a file's content.
     * @return file's contents as a String.
     * @throws IOException
     */
    fun readFile(fileId: String): Deferred<String> {
        return Main.scope.async(Dispatchers.IO) {
            // Both use blocks close the stream even if reading throws. The whole file is held in
            // memory as one String.
            return@async mDriveService.files().get(fileId).executeMediaAsInputStream().use {
                BufferedReader(InputStreamReader(it)).use { rd ->
                    rd.readText()
                }
            }
        }
    }

    /**
     * Delete a file.
     * @param fileId: file to delete
     * @throws IOException if the file fails deleting.
     */
    fun deleteFile(fileId: String): Job {
        return Main.scope.launch(Dispatchers.IO) {
            mDriveService.files().delete(fileId).execute()
        }
    }

    /**
     * Query files in the specific folder, only in Drive.
     * @param folderId id to query
     * @return list of files
     * @throws IOException
     */
    fun queryFilesInFolder(folderId: String): Deferred<FileList> {
        return Main.scope.async(Dispatchers.IO) {
            // Limiting the search to the drive space leaves out files in other spaces, such as the
            // app data folder.
            mDriveService.files().list()
                    .setQ("'${escapeQuery(folderId)}' in parents")
                    .setSpaces("drive")
                    .execute()
        }
    }

    /**
     * Watch a file
     * @throws IOException
     * @returns channel object
     */
    fun watchFile(fileId: String): Deferred<Channel> {
        return Main.scope.async(Dispatchers.IO) { mDriveService.files().watch(fileId, Channel()).execute() }
    }

    /**
     * Get the id of the folder with the given name, or an empty string if none exists.
     * @throws IOException
     */
    fun getFolderId(folderName:String): Deferred<String> {
        return Main.scope.async(Dispatchers.IO) {
            // The name is escaped before quoting, so a name like a'b becomes a\'b and cannot end
            // the string literal early. Any folder with that name matches, whatever its parent.
            val r: FileList = mDriveService.files().list()
                    .setQ("mimeType = 'application/vnd.google-apps.folder' and name = '${escapeQuery(folderName)}'")
                    .setSpaces("drive")
                    .execute()
            val files: List<File> = r.files
            Timber.d("")
            // When several folders share the name, only the first one in the list order is
            // returned. An empty string means no match, so callers must check for it.
            if (files.size > 0) {
                files[0].id
            } else {
                ""
            }
        }
    }

    /**
     * Get the id of the named file in the given folder, or an empty string if none exists.
     */
    fun getFileId(folderId:String, fileName:String): Deferred<String> {
        return Main.scope.async(Dispatchers.IO) {
            val r: FileList = mDriveService.files().list()
                    .setQ("'${escapeQuery(folderId)}' in parents and name = '${escapeQuery(fileName)}'")
                    .setSpaces("drive")
                    .execute()
            val files: List<File> = r.files
            // As with folders, duplicate names in one folder resolve to the first listed file.
            if (files.size > 0) {
                files[0].id
            } else {
                ""
            }
        }

    }

    /**
     * Escape a value for use inside a quoted Drive query string.
     */
    private fun escapeQuery(value: String): String =
            value.replace("\\", "\\\\").replace("'", "\\'")

}

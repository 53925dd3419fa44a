// Stand-in for Firebase Cloud Storage's StorageReference, written for this project: one path in
// the file-backed store of FirebaseStorage; uploads are done before their Task is returned.
package com.google.firebase.storage

import android.app.ActivityThread
import android.content.ContentResolver
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.InputStream

class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    private val fullPath: String,
) {
    /** The full path with a leading "/", as Firebase gives it. */
    val path: String get() = "/$fullPath"

    fun child(pathString: String): StorageReference {
        val parts = (fullPath.split('/') + pathString.split('/')).filter { it.isNotEmpty() }
        // Only the root with an empty name fails here; Firebase rejects any empty child name.
        require(parts.isNotEmpty()) { "childName cannot be null or empty" }
        return StorageReference(storage, parts.joinToString("/"))
    }

    /** Copies the bytes behind [uri] (content:, file: or android.resource:) to this path. */
    fun putFile(uri: Uri): Task<StorageReference> = try {
        val target = file()
        target.parentFile?.mkdirs()
        open(uri).use { input -> target.outputStream().use { input.copyTo(it) } }
        Tasks.forResult(this)
    } catch (e: Exception) {
        Tasks.forException(StorageException("Could not upload $uri to $path: ${e.message}", e))
    }

    /** A file: Uri of the stored bytes; fails when nothing is stored at this path. */
    val downloadUrl: Task<Uri>
        get() {
            val stored = file()
            return if (stored.isFile) Tasks.forResult(Uri.fromFile(stored))
            else Tasks.forException(StorageException("Object does not exist at location: $path", null))
        }

    private fun file(): File {
        require(fullPath.isNotEmpty()) { "The root reference holds no object" }
        return File(storage.root, fullPath)
    }

    private fun open(uri: Uri): InputStream {
        if (uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == null) {
            return File(requireNotNull(uri.path) { "No path in $uri" }).inputStream()
        }
        val app = checkNotNull(ActivityThread.currentApplication()) { "No Android application to read $uri with" }
        return checkNotNull(app.contentResolver.openInputStream(uri)) { "Cannot open $uri" }
    }
}

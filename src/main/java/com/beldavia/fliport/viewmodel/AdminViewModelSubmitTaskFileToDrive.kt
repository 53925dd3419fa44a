/*
 * Submits an admin task, optionally with a file and a note. When a URI is given, it uploads the
 * file to the client's Drive subfolder or the root folder, stores its link and a thumbnail URL on
 * the task, and publishes progress and success through UploadForegroundService. It then saves the
 * note if one is present and moves the task to REVIEW. Any exception stops the remaining steps,
 * puts its message in _opError and resets the service state; onDone runs in both cases.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.UploadForegroundService
import kotlinx.coroutines.flow.first

// ─── Entregar tarea de admin con nota y archivo opcionales ───────────────────
internal class AdminViewModelSubmitTaskFileToDrive(private val uri: Uri?, private val fileName: String, private val onDone: () -> Unit, private val model: AdminViewModel, private val clientName: String, private val taskId: String, private val note: String) {
    suspend fun submit() {
        // Only file submissions show upload state, and it is set before settings are read, so the
        // indicator appears at once.
        if (uri != null) UploadForegroundService.setState(UploadState.Uploading(fileName))
        runCatching {
            if (uri != null) {
                val s = model.prefs.adminSettings.first()
                // An empty root id throws here; runCatching catches it and reports it through
                // _opError.
                val rootId = s.driveRootFolderId.ifEmpty { error("Drive not configured") }
                check(model.drive.isReady()) { error("Drive not configured") }
                // Use client subfolder if available, fallback to root
                val folderId = if (clientName.isNotBlank()) {
                    // If the client folder cannot be found or created, the file goes into the root
                    // folder instead of aborting.
                    model.drive.getOrCreateClientFolder(clientName, rootId).getOrNull() ?: rootId
                } else rootId
                // getOrThrow turns an upload failure into an exception, so no task fields are
                // written to Firebase.
                val r = model.drive.uploadFile(uri, fileName, "*/*", folderId) { p, t -> UploadForegroundService.setState(UploadState.Uploading(fileName, p, t)) }.getOrThrow()
                // Fallback to Drive's built-in thumbnail
                val driveThumbFallback = "https://drive.google.com/thumbnail?id=${r.fileId}&sz=w400"
                // Any error while generating or uploading the thumbnail falls back to Drive's own
                // thumbnail URL, so the submission itself never fails because of the thumbnail.
                val thumbnailUrl = runCatching {
                    val thumbFile = model.generateThumbnail(uri!!, fileName)
                    when {
                        thumbFile == null -> driveThumbFallback
                        else -> {
                            val thumbRes = model.drive.uploadLocalFile(thumbFile, "image/jpeg", folderId).getOrNull()
                            if (thumbRes != null) "https://lh3.googleusercontent.com/d/${thumbRes.fileId}"
                            else driveThumbFallback
                        }
                    }
                }.getOrDefault(driveThumbFallback)
                model.firebase.updateTaskFile(taskId, fileName, r.webViewLink, thumbnailUrl)
                UploadForegroundService.setState(UploadState.Success(fileName))
            }
            // This also runs when there is no file, so a note-only submission still moves the task
            // to REVIEW.
            if (note.isNotBlank()) model.firebase.updateTaskNote(taskId, note)
            model.firebase.updateTaskStatus(taskId, TaskStatus.REVIEW)
        }.onFailure {
            model._opError.value = it.message
            UploadForegroundService.resetState()
        }.also { onDone() }
    }
}

package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.UploadForegroundService
import kotlinx.coroutines.flow.first

/**
 * Uploads multiple files to the client's Drive folder and creates a
 * linked [ProjectTask] record for each one.
 *
 * For each of the files:
 * 1. Upload to the client's Drive folder (inside rootFolderId/clientName/)
 * 2. Generate a thumbnail and upload it
 * 3. Create a ProjectTask record in review linked to the uploaded file
 *
 * Afterwards the note (if any) and the review status are stored on the parent task.
 * The first failure stops the whole run; it is reported via [opError]
 * and the upload state is reset. [onDone] is always called.
 *
 * Uses descriptive names for uploaded files and tasks:
 * - [taskTitle] as the base title for created tasks
 * - [descriptions] for each file's description
 */
internal suspend fun AdminViewModel.submitMultipleTaskFilesToDriveBody(
    files: List<Pair<Uri, String>>,
    onDone: () -> Unit,
    clientName: String,
    taskId: String,
    note: String,
    onFileProgress: (index: Int, progress: Float) -> Unit,
    descriptions: List<String>,
    taskTitle: String,
) {
    // files[0] is read before anything else, so an empty list throws here, outside runCatching;
    // onDone is then not called.
    UploadForegroundService.setState(
        UploadState.Uploading(files[0].second),
    )

    runCatching {
        val settings = prefs.adminSettings.first()
        val rootFolderId = settings.driveRootFolderId
        check(rootFolderId.isNotEmpty() && drive.isReady()) { "Drive not configured" }
        var folderId = rootFolderId
        // A failed or null client-folder lookup is not an error: uploads fall back to the root
        // folder.
        if (clientName.isNotBlank()) folderId = drive.getOrCreateClientFolder(clientName, rootFolderId).getOrNull() ?: folderId
        // The parent task may be null; its project and client fields then become empty strings on
        // each new task.
        val task = firebase.getTask(taskId)

        var indexCounter = 0
        for ((index, pair) in files.withIndex()) {
            val (uri, fileName) = pair
            indexCounter++
            UploadForegroundService.setState(
                UploadState.Uploading("$fileName ($indexCounter/${files.size})"),
            )
            // signal the new per-file upload, then emit real byte-level
            // progress as it streams
            onFileProgress(index, 0f)
            // getOrThrow turns a failed upload into the run's failure, so files already uploaded
            // and tasks already created stay in place.
            val result = drive.uploadFile(uri, fileName, "*/*", folderId) { pct, _ ->
                onFileProgress(index, pct)
            }.getOrThrow()
            onFileProgress(index, 1f) // this file is fully done
            // Generate and upload thumbnail, fall back to API-generated thumbnail
            val thumbLink = runCatching {
                // Any exception while making or uploading the thumbnail is swallowed; the task
                // still gets the Drive thumbnail URL of the uploaded file.
                val thumbFile = generateThumbnail(uri, fileName)
                val thumbResult = if (thumbFile != null) {
                    drive.uploadLocalFile(thumbFile, "image/jpeg", folderId).getOrNull()
                }
                else {
                    null
                }
                if (thumbResult != null) {
                    "https://lh3.googleusercontent.com/d/${thumbResult.fileId}"
                }
                else {
                    "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400"
                }
            }.getOrElse {
                "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w400"
            }

            // Missing descriptions are allowed: a shorter list leaves later tasks with an empty
            // description.
            val desc = descriptions.getOrNull(index) ?: ""
            // Titles are numbered from 1, e.g. "Proof 1", "Proof 2", matching the (n/total) shown
            // in the service state.
            val newTask = ProjectTask(
                title = "$taskTitle ${index + 1}",
                description = desc,
                status = TaskStatus.REVIEW,
                attachedFileUrl = result.webViewLink,
                fileId = fileName,
                attachedFileThumbnailUrl = thumbLink,
                projectId = task?.projectId ?: "",
                projectTitle = task?.projectTitle ?: "",
                clientId = task?.clientId ?: "",
            )
            firebase.createTask(newTask)
        }

        // A blank note leaves any existing note on the parent task untouched.
        if (note.isNotBlank()) {
            firebase.updateTaskNote(taskId, note)
        }
        // The parent moves to review only after every file succeeded.
        firebase.updateTaskStatus(taskId, TaskStatus.REVIEW)
        UploadForegroundService.setState(UploadState.Success("${files.size} files"))
    }.onFailure { e ->
        _opError.value = e.message
        UploadForegroundService.resetState()
    }
    onDone()
}

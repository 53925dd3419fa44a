package com.beldavia.fliport.viewmodel

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.TaskStatus
import kotlinx.coroutines.launch

fun ClientViewModel.submitTaskForReview(
        uri: Uri?, user: AppUser, fileName: String, taskId: String, note: String, onDone: () -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                // With no uri the file steps are skipped, but the note and review status are still
                // written.
                if (uri != null) {
                    val rootFolderId = "1m8t7sXbIi24tRFXBU6wO6r4kjIizCDbw"
                    val folderResult = drive.getOrCreateClientFolder(user.name, rootFolderId)
                    // Fall back to the root folder if the client folder can't be resolved
                    val clientFolderId = folderResult.getOrDefault(rootFolderId)
                    // getOrThrow makes a failed upload skip every later step, so the task never
                    // reaches REVIEW without its file.
                    val result = drive.uploadFile(
                        uri         = uri,
                        fileName    = fileName,
                        mimeType    = "*/*",
                        parentId    = clientFolderId,
                        onProgress  = { progress, total ->
                            _uploadState.value = UploadState.Uploading(fileName, progress, total)
                        }
                    ).getOrThrow()
                    drive.setFilePublic(result.fileId)
                    firebase.updateTaskFile(taskId, fileName, result.webViewLink)
                }
                if (note.isNotBlank()) firebase.updateTaskNote(taskId, note)
                // Status is written last, so it changes only after the file and note writes
                // succeed.
                firebase.updateTaskStatus(taskId, TaskStatus.REVIEW)
            }.onFailure { _opError.value = it.message }
            // onDone runs whether or not a step failed; failures only surface through _opError.
            onDone()
        }
    }

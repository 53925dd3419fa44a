/*
 * Runs an upload-then-create-task flow on the view model scope and reports progress through the
 * upload foreground service state. The task is written only after the upload returns, and an
 * exception from either step ends with an error message and a state reset.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.UploadForegroundService
import kotlinx.coroutines.launch

/**
 * Uploads [fileUri] to Drive, then creates a [com.beldavia.fliport.model.ProjectTask] with
 * status REVIEW for the client [clientId].
 */
fun AdminViewModel.createClientTaskWithFile(
    fileName: String, fileUri: Uri,
    clientName: String, title: String, description: String,
    clientId: String
) {
    viewModelScope.launch {
        UploadForegroundService.setState(UploadState.Uploading(fileName))
        runCatching {
            // A null link from the upload still creates the task, with an empty attachment URL.
            val fileLink = uploadFileToDrive(
                uri = fileUri,
                fileName = fileName,
                clientName = clientName,
            ) ?: ""
            firebase.createTask(
                ProjectTask(
                    clientId = clientId,
                    title = title.trim(),
                    description = description.trim(),
                    status = TaskStatus.REVIEW,
                    needsApproval = true,
                    waitingOn = "client",
                    attachedFileUrl = fileLink,
                    attachedFileName = fileName,
                    sortOrder = 999,
                    createdByAdmin = true,
                )
            )
            UploadForegroundService.setState(UploadState.Success(fileName))
        }.onFailure {
            // Error text goes to the view model's shared operation error and is null when the
            // exception has no message.
            _opError.value = it.message
            UploadForegroundService.resetState()
        }
    }
}

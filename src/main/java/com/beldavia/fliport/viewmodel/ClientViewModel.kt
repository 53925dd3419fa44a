package com.beldavia.fliport.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.TaskStatus
import kotlinx.coroutines.launch

class ClientViewModel : ViewModel() {

    fun submitTaskFile(user: AppUser, uri: Uri, fileName: String, taskId: String, onDone: () -> Unit) {
        viewModelScope.launch {
            runCatching {
                val rootFolderId = "YOUR_DRIVE_ROOT_FOLDER_ID"
                // Falls back to the root folder when the client folder can't be resolved
                val clientFolderId = drive.getOrCreateClientFolder(user.name, rootFolderId)
                    .getOrDefault(rootFolderId)
                val result = drive.uploadFile(uri, fileName, "*/*", clientFolderId) { p, total ->
                    _uploadState.value = UploadState.Uploading(fileName, p, total)
                }.getOrThrow()
                // Runs only after the upload succeeded, because getOrThrow leaves the block on
                // failure.
                drive.setFilePublic(result.fileId)
                firebase.updateTaskFile(taskId, fileName, result.webViewLink)
                // Status moves to REVIEW only after the file link is stored.
                firebase.updateTaskStatus(taskId, TaskStatus.REVIEW)
            }.onFailure { e ->
                _opError.value = e.message
            }
            // Called after success and after failure alike, so callers must not assume the upload
            // worked.
            onDone()
        }
    }
}

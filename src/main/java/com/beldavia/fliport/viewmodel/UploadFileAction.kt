/*
 * Starts an admin upload of a project file with the same sequence as a client upload: set
 * Uploading, read the settings once, and stop with an Error state when the Drive root folder is
 * empty or the account is not ready. It then picks the client subfolder or the root, queues a job
 * and starts the service. The queued job uploads the file with progress reporting and writes a
 * Firebase file record that points at the new Drive file.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.UploadForegroundService
import com.beldavia.fliport.util.UploadJobResult
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.first

internal class UploadFileAction(
    private val viewModel: AdminViewModel,
    private val fileName: String,
    private val clientName: String,
    private val uri: Uri,
    private val mimeType: String,
    private val projectId: String,
    private val projectTitle: String,
    private val clientId: String,
    private val requiresApproval: Boolean,
    private val taskTitle: String
) {
    suspend fun run() {
        UploadForegroundService.setState(UploadState.Uploading(fileName))

        val settings = viewModel.prefs.adminSettings.first()
        val rootFolderId = settings.driveRootFolderId

        if (rootFolderId.isEmpty()) {
            UploadForegroundService.setState(UploadState.Error("Google Drive folder not configured. Go to Settings → Drive Setup."))
            return
        }

        if (!viewModel.drive.isReady()) {
            UploadForegroundService.setState(UploadState.Error("Google account not connected. Go to Settings → Drive Setup."))
            return
        }

        // Navigate into the client's folder when a client name is given, falling back to the root folder
        val targetFolderId = if (clientName.isNotBlank()) {
            viewModel.drive.getOrCreateClientFolder(clientName, rootFolderId)
                .getOrNull() ?: rootFolderId
        } else {
            rootFolderId
        }

        // The lambda runs later inside the service and uses the settings snapshot read above, so
        // the uploader name is fixed when the job is queued.
        UploadForegroundService.enqueue { onProgress ->
            val result = viewModel.drive.uploadFile(uri, fileName, mimeType, targetFolderId, onProgress).getOrThrow()
            viewModel.firebase.saveFileRecord(
                FileItem(
                    name = fileName,
                    driveFileId = result.fileId,
                    driveViewLink = result.webViewLink,
                    uploadedBy = "admin",
                    uploadedByName = settings.adminUsername,
                    clientId = clientId,
                    projectId = projectId,
                    projectTitle = projectTitle,
                    ext = fileName.substringAfterLast(".", ""),
                    approvalStatus = if (requiresApproval) FileApprovalStatus.PENDING else FileApprovalStatus.APPROVED,
                    taskTitle = taskTitle,
                    requiresApproval = requiresApproval,
                    uploadedAt = Timestamp.now()
                )
            )
            UploadJobResult(fileName)
        }
        UploadForegroundService.start(viewModel.ctx)
    }
}

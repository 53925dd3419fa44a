/*
 * Starts a client-file upload: marks the shared upload state as Uploading, reads the admin
 * settings once, and stops with an Error state if no Drive root folder is set or Drive is not
 * ready. Otherwise it resolves the target folder, queues an UploadClientFileWork job for it, and
 * only then starts the foreground service.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.util.UploadForegroundService
import kotlinx.coroutines.flow.first

internal class UploadClientFileAction(
    private val viewModel: AdminViewModel,
    private val fileName: String,
    private val clientName: String,
    private val uri: Uri,
    private val mimeType: String,
    private val clientId: String
) {
    suspend fun run() {
        UploadForegroundService.setState(UploadState.Uploading(fileName))

        val settings = viewModel.prefs.adminSettings.first()
        val rootFolderId = settings.driveRootFolderId

        if (rootFolderId.isEmpty()) {
            UploadForegroundService.setState(UploadState.Error("Google Drive folder not configured."))
            return
        }
        if (!viewModel.drive.isReady()) {
            UploadForegroundService.setState(UploadState.Error("Google Drive not connected. Admin must connect in Settings."))
            return
        }

        // Navigate into the client's folder when a client name is given, falling back to the root folder
        val targetFolderId = if (clientName.isNotBlank()) {
            // A failed folder lookup or creation is dropped by getOrNull, so the file lands in the
            // root folder with no error shown.
            viewModel.drive.getOrCreateClientFolder(clientName, rootFolderId)
                .getOrNull() ?: rootFolderId
        } else {
            rootFolderId
        }

        UploadForegroundService.enqueue(
            UploadClientFileWork(viewModel, uri, fileName, mimeType, targetFolderId, clientId, clientName)
        )
        UploadForegroundService.start(viewModel.ctx)
    }
}

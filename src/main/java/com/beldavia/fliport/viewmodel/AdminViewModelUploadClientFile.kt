package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.UploadJobResult
import com.google.firebase.Timestamp

internal class AdminViewModelUploadClientFile(private val model: AdminViewModel, private val uri: Uri, private val fileName: String, private val mimeType: String, private val targetFolderId: String, private val clientId: String, private val clientName: String) {
    suspend fun upload(onProgress: (Float, Long) -> Unit): UploadJobResult {
        // A Drive failure throws here, before any record is saved, so no Firestore entry points to
        // a missing file.
        val r = model.drive.uploadFile(uri, fileName, mimeType, targetFolderId) { p, t -> onProgress(p, t) }.getOrThrow()
        // For a name without a dot, such as "report", this gives an empty type, while "a.tar.gz"
        // gives "gz".
        val ext = fileName.substringAfterLast(".", "")
        // Files uploaded by the admin are stored as already approved and use the client id as
        // their message id.
        val record = FileItem(
            clientId = clientId, clientName = clientName, messageId = clientId,
            driveFileId = r.fileId, driveFileUrl = r.webViewLink,
            approvalStatus = FileApprovalStatus.APPROVED,
            fileName = fileName, fileType = ext,
            createdAt = Timestamp.now()
        )
        model.firebase.saveFileRecord(record)
        return UploadJobResult(fileName)
    }
}

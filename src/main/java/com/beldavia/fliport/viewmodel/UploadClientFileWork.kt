/*
 * Runs one upload job as a suspend function that receives a progress callback. It uploads the file
 * to the target Drive folder, saves an approved FileItem record in Firebase, and returns the file
 * name as an UploadJobResult. If the upload fails, getOrThrow throws before any record is saved.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.UploadJobResult
import com.google.firebase.Timestamp

/** The upload job UploadClientFileAction queues on the foreground service. */
internal class UploadClientFileWork(private val model: AdminViewModel, private val uri: Uri, private val fileName: String, private val mimeType: String, private val targetFolderId: String, private val clientId: String, private val clientName: String) : suspend ((Float, Long) -> Unit) -> UploadJobResult {
    override suspend fun invoke(onProgress: (Float, Long) -> Unit): UploadJobResult {
        // Progress values are passed straight through to the caller's callback.
        val r = model.drive.uploadFile(uri, fileName, mimeType, targetFolderId) { p, t -> onProgress(p, t) }.getOrThrow()
        // "report.pdf" gives "pdf", "a.tar.gz" gives "gz", and a name without a dot gives an empty
        // string.
        val ext = fileName.substringAfterLast(".", "")
        // Files uploaded by the admin are stored as already approved.
        val record = FileItem(
            clientId = clientId,
            driveFileId = r.fileId, driveViewLink = r.webViewLink,
            approvalStatus = FileApprovalStatus.APPROVED,
            name = fileName, ext = ext,
            uploadedAt = Timestamp.now()
        )
        // The record is saved only after the upload succeeds, so it always has a Drive id and
        // link.
        model.firebase.saveFileRecord(record)
        return UploadJobResult(fileName)
    }
}

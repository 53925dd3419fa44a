/*
 * Performs one admin upload in a fixed order. The Drive upload runs first because its file id and
 * view link feed both the saved file record and the chat message. The client push notification is
 * sent last. Progress and total bytes pass straight through to onProgress.
 */
package com.beldavia.fliport.viewmodel

import android.content.Context
import android.net.Uri

import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.util.FcmSender
import com.beldavia.fliport.util.UploadJobResult
import com.google.firebase.Timestamp

/**
 * Uploads a file to Drive for [clientId], records it, posts a chat message and notifies the client.
 */
internal suspend fun runFileUploadJob(
    model: AdminViewModel,
    context: Context,
    uri: Uri,
    fileName: String,
    mimeType: String,
    targetFolderId: String,
    settings: AdminSettings,
    clientId: String,
    onProgress: (Float, Long) -> Unit
): UploadJobResult {
    // getOrThrow turns a failed upload into an exception, so nothing is recorded, posted or sent
    // for it.
    val driveResult = model.drive.uploadFile(uri, fileName, mimeType, targetFolderId) { progress, totalBytes ->
        onProgress(progress, totalBytes)
    }.getOrThrow()

    // The extension is the text after the last dot, so report.tar.gz gives gz, and a name with no
    // dot gives an empty extension.
    val ext = fileName.substringAfterLast(".", "")
    // Admin-initiated uploads are pre-approved.
    model.firebase.saveFileRecord(
        FileItem(
            name = fileName, ext = ext, uploadedBy = "admin",
            uploadedByName = settings.adminUsername, clientId = clientId,
            driveFileId = driveResult.fileId, driveViewLink = driveResult.webViewLink,
            approvalStatus = FileApprovalStatus.APPROVED,
            uploadedAt = Timestamp.now()
        )
    )
    model.firebase.sendMessage(Message(
        threadId = model.firebase.threadId("admin", clientId),
        senderId = "admin", senderName = settings.adminUsername,
        text = "📎 $fileName", fileId = driveResult.fileId, fileName = fileName,
        timestamp = Timestamp.now()
    ))
    // When the client has no stored token, no notification is sent, but the record and message
    // already exist by then.
    model.firebase.getUserFcmToken(clientId)?.let { token ->
        FcmSender.send(context, token, "New file from ${settings.adminUsername}", "📎 $fileName", "fliport_files")
    }
    return UploadJobResult(fileName)
}

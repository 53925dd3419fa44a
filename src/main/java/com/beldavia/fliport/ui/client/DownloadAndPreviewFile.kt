/*
 * Downloads one file through FileDownloader and routes it by extension. Images get a content URI
 * for preview, PDFs keep the local File for a PDF view, and every other file is handed to
 * FileDownloader.openFile. The id of the file being downloaded and its progress are kept in shared
 * MutableState holders that the UI reads.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File
import kotlinx.coroutines.CancellationException

private suspend fun downloadAndPreviewFile(
    file: FileItem,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: ClientViewModel,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    downloadError: MutableState<String?>
) {
    // Setting the id first marks a download as running, and DownloadFileAction refuses to start
    // another one while it is set.
    downloadingFileId.value = file.id
    // Progress starts as null and only gets a value from the DownloadProgressReporter callbacks
    // made during the download.
    downloadProgress.value = null
    // Any error but a cancel, including one from opening or previewing the file, is stored as the
    // download error instead of escaping the coroutine.
    runCatching {
        val localFile = FileDownloader.download(
            context = context,
            drive = viewModel.drive,
            driveFileId = file.driveFileId,
            ext = file.ext,
            onProgress = DownloadProgressReporter(downloadProgress)
        )
        when {
            isImageFile(file.ext) -> {
                previewFile.value = file
                previewUri.value = FileDownloader.contentUri(context, localFile)
            }
            isPdfFile(file.ext) -> {
                pdfFile.value = file
                pdfLocalFile.value = localFile
            }
            else -> {
                FileDownloader.openFile(context, localFile, file.ext)
            }
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // An exception with no message gets the fixed fallback text.
        downloadError.value = error.message ?: "Download failed"
    }
    // These are cleared after a success or a stored failure, so another download can start.
    downloadingFileId.value = null
    downloadProgress.value = null
}

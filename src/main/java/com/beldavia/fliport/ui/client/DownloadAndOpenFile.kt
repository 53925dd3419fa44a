/*
 * Downloads a file's Drive content and routes it by extension. Images go to the preview state as a
 * content URI, PDFs go to the PDF state as a local File, and any other file is handed to
 * FileDownloader.openFile. The shared downloadingFileId and downloadProgress states mark which
 * file is busy and how far along it is.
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

internal suspend fun downloadAndOpenFile(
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
    // These states are set before the download starts, so the UI marks this file busy at once.
    // Progress stays null until the listener reports its first value.
    downloadingFileId.value = file.id
    downloadProgress.value = null
    // A failure only stores its message in downloadError; the busy state is still cleared
    // afterwards. A cancel of the screen's scope propagates.
    runCatching {
        // The listener writes each progress value the downloader reports straight into
        // downloadProgress.
        val localFile = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext, DownloadProgressListener(downloadProgress))
        when {
            file.ext.isImageFile() -> { previewFile.value = file; previewUri.value = FileDownloader.contentUri(context, localFile) }
            file.ext.isPdfFile() -> { pdfFile.value = file; pdfLocalFile.value = localFile }
            else -> FileDownloader.openFile(context, localFile, file.ext)
        }
    }.onFailure { e -> if (e is CancellationException) throw e; downloadError.value = e.message ?: "Download failed" }
    downloadingFileId.value = null
    downloadProgress.value = null
}

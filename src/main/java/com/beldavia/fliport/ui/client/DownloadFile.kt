/*
 * Downloads one drive file with live progress and then routes it by extension: images become a
 * preview with a content URI, PDFs go to the PDF viewer state with the local file, and anything
 * else goes to the system opener. All screen state arrives as MutableState holders that this
 * function writes into.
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

internal suspend fun downloadFile(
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
    // Marks this file's row as busy; it is reset after a success or a caught failure, but a
    // rethrown cancellation skips the reset.
    downloadingFileId.value = file.id
    downloadProgress.value = null
    // Any failure from the download or the open step becomes a message in downloadError instead
    // of propagating; a cancel of the screen's scope still propagates.
    runCatching {
        val local = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext, DownloadProgressCallback(downloadProgress))
        // Image is checked before PDF, so an extension that both checks accept becomes a preview.
        when {
            isImageFile(file.ext) -> {
                previewFile.value = file
                previewUri.value = FileDownloader.contentUri(context, local)
            }
            isPdfFile(file.ext) -> {
                pdfFile.value = file
                pdfLocalFile.value = local
            }
            else -> FileDownloader.openFile(context, local, file.ext)
        }
    }.onFailure { e ->
        if (e is CancellationException) throw e
        downloadError.value = e.message ?: "Download failed"
    }
    downloadingFileId.value = null
    downloadProgress.value = null
}

/*
 * Click handler that downloads one file and then opens it for viewing. The downloadingFileId busy
 * slot is taken synchronously at the tap. A coroutine then downloads through FileDownloader,
 * writing each progress callback into fileDownloadProgress. By extension it routes the local file
 * to the image preview states, the PDF states or an external viewer. Success and failure both end
 * by releasing the slot and clearing progress, so state from one tap does not leak into the next.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartPreviewAction(
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val file: FileItem,
    private val fileDownloadProgress: MutableState<Float?>,
    private val context: Context,
    private val viewModel: AdminViewModel,
    private val previewFile: MutableState<FileItem?>,
    private val previewUri: MutableState<Uri?>,
    private val pdfFile: MutableState<FileItem?>,
    private val pdfLocalFile: MutableState<File?>,
    private val downloadError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (downloadingFileId.value != null) return
        // Claimed at the tap, before the coroutine runs, so a second tap finds the slot busy.
        downloadingFileId.value = file.id
        scope.launch {
            // Progress starts at null so a value left from an earlier run does not remain before
            // the first callback arrives.
            fileDownloadProgress.value = null
            // Failures in the download or the hand-off are caught here, so the cleanup below
            // always runs. An exception without a message sets downloadError to null.
            runCatching {
                val localFile = FileDownloader.download(
                    context,
                    viewModel.drive,
                    file.driveFileId,
                    file.ext
                ) { progress ->
                    fileDownloadProgress.value = progress
                }
                // Images and PDFs are shown in-app; anything else goes to an external viewer.
                when {
                    isImageFile(file.ext) -> {
                        previewFile.value = file
                        // The image path receives a content URI built from the downloaded file,
                        // not the File itself.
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
            }.exceptionOrNull()?.let { downloadError.value = it.message }
            // Released after success and after caught failure alike; if this were skipped, every
            // later tap would return early at the busy check.
            downloadingFileId.value = null
            fileDownloadProgress.value = null
        }
    }
}

package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler for one file row, bundling the Compose state a download needs so it can be passed
 * where a () -> Unit is expected.
 */
private class DownloadFileAction(
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val file: FileItem,
    private val downloadProgress: MutableState<Float?>,
    private val context: Context,
    private val viewModel: ClientViewModel,
    private val previewFile: MutableState<FileItem?>,
    private val previewUri: MutableState<Uri?>,
    private val pdfFile: MutableState<FileItem?>,
    private val pdfLocalFile: MutableState<File?>,
    private val downloadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Ignore taps while another download is still running
        if (downloadingFileId.value != null) return
        // The guard only reads downloadingFileId; it is not set here, so two taps before
        // downloadFile sets it can both start a download.
        scope.launch {
            // downloadFile receives the shared state holders, so its progress, error and preview
            // results show up in the UI state.
            downloadFile(
                file = file,
                downloadingFileId = downloadingFileId,
                downloadProgress = downloadProgress,
                context = context,
                viewModel = viewModel,
                previewFile = previewFile,
                previewUri = previewUri,
                pdfFile = pdfFile,
                pdfLocalFile = pdfLocalFile,
                downloadError = downloadError
            )
        }
    }
}

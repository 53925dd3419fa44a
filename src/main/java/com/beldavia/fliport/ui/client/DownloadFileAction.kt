/*
 * Builds a click callback that starts a file download in the given coroutine scope. It passes
 * along every state holder the download writes: the id of the file being downloaded, the progress,
 * the preview and PDF targets, and the error text.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadFileAction(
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
    /**
     * Returns at once, without launching, while any file's id is set in downloadingFileId. The
     * work runs in the launched coroutine, so the callback does not block its caller.
     */
    override fun invoke() {
        // Only one download at a time.
        if (downloadingFileId.value != null) return
        // The coroutine belongs to scope, so cancelling that scope also cancels this download.
        scope.launch {
            downloadAndOpenFile(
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

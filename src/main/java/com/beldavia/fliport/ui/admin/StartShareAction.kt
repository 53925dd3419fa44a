/*
 * Click handler that downloads one file and passes the local copy to FileDownloader.shareFile. It
 * takes the downloadingFileId slot before launching and writes download progress into
 * fileDownloadProgress. A failure's message goes into downloadError, and the slot and progress are
 * cleared once the coroutine finishes either way.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartShareAction(
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val file: FileItem,
    private val fileDownloadProgress: MutableState<Float?>,
    private val context: Context,
    private val viewModel: AdminViewModel,
    private val downloadError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (downloadingFileId.value == null) {
            // Marks the file busy at the tap, before the coroutine runs, so a second tap finds it
            // busy.
            downloadingFileId.value = file.id
            scope.launch {
                // Progress is cleared before the download so an old value does not show until the
                // first callback.
                fileDownloadProgress.value = null
                runCatching {
                    val localFile = FileDownloader.download(
                        context,
                        viewModel.drive,
                        file.driveFileId,
                        file.ext
                    ) { progress ->
                        fileDownloadProgress.value = progress
                    }
                    FileDownloader.shareFile(context, localFile, file.ext)
                }.exceptionOrNull()?.let { downloadError.value = it.message }
                // This runs after success or after a caught failure, which frees the slot for the
                // next tap.
                downloadingFileId.value = null
                fileDownloadProgress.value = null
            }
        }
    }
}

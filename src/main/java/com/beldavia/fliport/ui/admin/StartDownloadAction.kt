/*
 * Click handler that starts a background download of one file only when no other file holds the
 * downloadingFileId busy slot. A tap sets the slot to this file's id synchronously, then launches
 * downloadFileInBackground in the given scope with the file, context, view model and the progress,
 * error and slot states. Nothing in this class clears the slot again. A tap while the slot is
 * taken does nothing.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.AdminViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartDownloadAction(
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val file: FileItem,
    private val fileDownloadProgress: MutableState<Float?>,
    private val context: Context,
    private val viewModel: AdminViewModel,
    private val downloadError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only one download may run at a time.
        if (downloadingFileId.value == null) {
            // The slot is claimed before the launch, so a second quick tap sees it busy.
            downloadingFileId.value = file.id
            scope.launch {
                downloadFileInBackground(
                    file = file,
                    downloadingFileId = downloadingFileId,
                    fileDownloadProgress = fileDownloadProgress,
                    context = context,
                    viewModel = viewModel,
                    downloadError = downloadError
                )
            }
        }
    }
}

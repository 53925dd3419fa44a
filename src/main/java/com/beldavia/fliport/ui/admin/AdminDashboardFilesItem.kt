package com.beldavia.fliport.ui.admin

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.AdminViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds shared UI state owned by the caller; every MutableState here is written by the chip row or
 * by the download, never copied.
 */
internal class AdminDashboardFilesItem(
    private val clientIdToName: Map<String, String>,
    private val files: State<List<FileItem>>,
    private val fileClientFilter: MutableState<String?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: AdminViewModel,
    private val downloadingFileId: MutableState<String?>,
    private val downloadProgress: MutableState<Float?>,
    private val previewFile: MutableState<FileItem?>,
    private val previewUri: MutableState<Uri?>,
    private val pdfFile: MutableState<FileItem?>,
    private val pdfLocalFile: MutableState<File?>,
    private val downloadError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val clientIds = this.files.value.map(FileItem::clientId)
        val uniqueClientIds = clientIds.filter { it.isNotBlank() }.distinct()

        // The chip row appears only with two or more distinct non-blank clients, so with one
        // client there is no way to change an already set filter here; the filter below then
        // falls back to all files.
        if (uniqueClientIds.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    ClientFilterAllChip(fileClientFilter)
                }
                items(uniqueClientIds.size) { index ->
                    ClientFilterChip(uniqueClientIds[index], clientIdToName, fileClientFilter)
                }
            }
        }
        // A filter value that matches no file's clientId shows all files; blank client ids can
        // never be chosen from the chip row, but files with a blank id still show when no filter
        // is set.
        val displayFiles = if (this.fileClientFilter.value in uniqueClientIds) {
            val filter = this.fileClientFilter.value
            this.files.value.filter { it.clientId == filter }
        } else {
            this.files.value
        }

        Column {
            // Two cards per row; a lone last card is padded with a spacer so it keeps half the width.
            displayFiles.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (f in row) {
                        // Unknown client ids fall back to an empty name rather than null.
                        val cName = clientIdToName[f.clientId] ?: ""
                        Box(Modifier.weight(1.0f)) {
                            val isDownloading = downloadingFileId.value == f.id
                            // Progress is null for every card except the one being downloaded,
                            // which lets the card tell idle from 0% progress.
                            val progress = if (downloadingFileId.value == f.id) downloadProgress.value else null
                            AdminFileCard(f, isDownloading, progress, cName) {
                                // Only one download at a time.
                                if (downloadingFileId.value == null) {
                                    // The check runs only when the card is tapped, so two taps
                                    // before the launched download sets downloadingFileId can
                                    // start two downloads; this holds only if
                                    // previewDownload claims the slot.
                                    scope.launch {
                                        previewDownload(f, downloadingFileId, downloadProgress, context, viewModel, previewFile, previewUri, pdfFile, pdfLocalFile, downloadError)
                                    }
                                }
                            }
                        }
                    }
                    if (row.size == 1) {
                        Spacer(Modifier.weight(1.0f))
                    }
                }
                // Also adds 10dp after the last row.
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/*
 * Renders the admin home tab's recent-files section as one lazy list item: an optional row of
 * client filter chips above a two-column grid of file cards. The caller owns every state holder
 * passed in, and invoking the class reads the filter to pick which files to show, then wires each
 * card's actions to the view model and download helpers. Download, open and preview each return
 * early while downloadingFileId is set, so that value works as a shared busy flag. Progress
 * appears only on the card whose id matches it.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.AdminViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each MutableState is read during composition and written by callbacks or helpers, so a change
 * triggers recomposition of this section.
 */
internal class AdminHomeTabItemContent(
    private val recentFiles: List<FileItem>,
    private val clientIdToName: Map<String, String>,
    private val fileClientFilter: MutableState<String?>,
    private val viewModel: AdminViewModel,
    private val scope: CoroutineScope,
    private val downloadingFileId: MutableState<String?>,
    private val downloadProgress: MutableState<Float?>,
    private val downloadError: MutableState<String?>,
    private val previewFile: MutableState<FileItem?>,
    private val previewUri: MutableState<Uri?>,
    private val pdfFile: MutableState<FileItem?>,
    private val pdfLocalFile: MutableState<File?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Blank client ids are dropped so they get no chip, and distinct keeps first-appearance
        // order. For example, clients a, b, a and blank give [a, b].
        val uniqueClientIds = recentFiles.map { it.clientId }.filter { it.isNotBlank() }.distinct()
        // With a single client, filtering would match every file anyway, so chips appear only for
        // two or more distinct clients.
        if (uniqueClientIds.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The "All" chip comes first, and the per-client chips follow by index in
                // uniqueClientIds order.
                item { ClientFilterAllChip(fileClientFilter) }
                items(uniqueClientIds.size) { index ->
                    ClientFilterChip(uniqueClientIds[index], clientIdToName, fileClientFilter)
                }
            }
        }
        // A selected client missing from the current list falls back to all files, since the chips
        // are hidden when fewer than two clients remain and that filter could not be cleared here.
        val selectedClient = fileClientFilter.value?.takeIf { it in uniqueClientIds }
        // Without a valid selection, the full list is shown unchanged.
        val displayFiles = if (selectedClient != null) recentFiles.filter { it.clientId == selectedClient } else recentFiles
        // The context is captured here because LocalContext can only be read during composition,
        // while the callbacks below run later from click handlers.
        val ctx = LocalContext.current
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Files are paired in list order, so five files give rows of 2, 2 and 1.
            displayFiles.chunked(2).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { f ->
                        val cName = clientIdToName[f.clientId] ?: ""
                        // Equal weights split each row's width between its cards.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // isDownloading and progress compare the shared flag with this card's
                            // id, so every other card gets false and null.
                            AdminFileCard(
                                file = f,
                                isDownloading = downloadingFileId.value == f.id,
                                progress = if (downloadingFileId.value == f.id) downloadProgress.value else null,
                                clientName = cName,
                                onDelete = { viewModel.deleteFile(f.id) },
                                onShare = StartShareAction(scope, downloadingFileId, f, downloadProgress, ctx, viewModel, downloadError),
                                onDownload = {
                                    if (downloadingFileId.value != null) return@AdminFileCard
                                    scope.launch {
                                        startDownload(f, downloadingFileId, downloadProgress, ctx, viewModel, downloadError)
                                    }
                                },
                                onOpen = {
                                    if (downloadingFileId.value != null) return@AdminFileCard
                                    // Claimed at the tap, so a second quick tap finds it busy.
                                    downloadingFileId.value = f.id
                                    scope.launch {
                                        // The id was already claimed at the tap, before this call
                                        // starts.
                                        openDownloadedFile(f, downloadingFileId, downloadProgress, ctx, viewModel, downloadError)
                                    }
                                },
                                onPreview = {
                                    if (downloadingFileId.value != null) return@AdminFileCard
                                    scope.launch {
                                        // Both the preview pair and the PDF pair of state holders
                                        // are passed, so the helper can set whichever one the
                                        // result needs.
                                        previewDownload(
                                            f,
                                            downloadingFileId,
                                            downloadProgress,
                                            ctx,
                                            viewModel,
                                            previewFile,
                                            previewUri,
                                            pdfFile,
                                            pdfLocalFile,
                                            downloadError
                                        )
                                    }
                                }
                            )
                        }
                    }
                    // A lone card in the last row keeps half the width
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

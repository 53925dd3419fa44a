/*
 * Renders the home tab's summary block inside a lazy list item: a header with an approval label
 * and a count, then a two-column grid that mixes task cards and file cards. Task cards open a
 * detail dialog by writing shared state. File cards either reuse a cached copy or download the
 * file in a coroutine, then send it to an image preview, a PDF viewer or the view model's open
 * handler, chosen by category. All dialog, progress and error state belongs to the caller through
 * MutableState parameters, and this composable only reads and writes it. downloadingFileId acts as
 * a single-slot guard, and both the cached path and the download path clear it.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.ui.shared.category
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.warning
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * gridItems is typed List<Any>, but only ProjectTask and FileItem entries are drawn. Any other
 * entry still takes a weighted cell in its row, but that cell stays empty. The MutableState
 * parameters are shared with the caller, which is expected to show the task dialog, the image
 * preview, the PDF viewer and the error from them.
 */
@Composable
internal fun LazyItemScope.HomeTabItemContent(
    studioFiles: List<FileItem>,
    onTab: (ClientTab) -> Unit,
    approvalTasks: List<ProjectTask>,
    submittedTasks: List<ProjectTask>,
    gridItems: List<Any>,
    context: Context,
    scope: CoroutineScope,
    viewModel: ClientViewModel,
    taskDetailDialog: MutableState<ProjectTask?>,
    downloadingFileId: MutableState<String?>,
    downloadProgress: MutableState<Float>,
    previewFile: MutableState<FileItem?>,
    previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>,
    pdfLocalFile: MutableState<File?>,
    downloadError: MutableState<String?>,
) {
        Spacer(Modifier.height(12.dp))
        // Header row: left = section label + count; right = "See all" button
        Row(
            modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Shown whenever tasks need approval, even when files also exist
                if (approvalTasks.isNotEmpty()) {
                    Text(
                        "NEEDS YOUR APPROVAL",
                        color = warning,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                }
                // Both approval and submitted tasks are counted, but the total is only shown when
                // there are no files. For example, 1 approval task and 2 submitted tasks with no
                // files give "3 tasks in review".
                val totalTasks = (approvalTasks.size + submittedTasks.size)
                if (studioFiles.isNotEmpty()) {
                    // The plural suffix is dropped only for exactly one file, so 1 gives "1 file
                    // shared with you" and 4 gives "4 files shared with you". This branch is never
                    // reached with zero files.
                    Text(
                        text = "${studioFiles.size} file${if (studioFiles.size != 1) "s" else ""} shared with you",
                        color = ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    Text(
                        text = "$totalTasks task${if (totalTasks != 1) "s" else ""} in review",
                        color = ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // "See all" text button only shown when there are files
            if (studioFiles.isNotEmpty()) {
                // The first positional argument is the click handler, which switches the client
                // screen to the FILES tab.
                TextButton(
                    { onTab(com.beldavia.fliport.ui.client.ClientTab.FILES) },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(
                        "See all →",
                        color = orange,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))

        // 2-column grid of tasks and files.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // chunked(2) splits the items into rows of two, so 5 items give rows of 2, 2 and 1. A
            // trailing one-item row gets the balancing spacer below, which keeps its card at half
            // width.
            gridItems.chunked(2).forEach { rowItems ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowItems.forEach { gridItem ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // The when has no else branch, so an entry of any other type renders
                            // nothing inside its Box.
                            when (gridItem) {
                                is ProjectTask -> {
                                    val task = gridItem
                                    // Keying remember on the task means the card gets the same
                                    // click lambda across recompositions for as long as the task
                                    // is unchanged. A new lambda is built only when a different
                                    // task lands in this cell.
                                    val taskClick = remember(task) {
                                        { taskDetailDialog.value = task }
                                    }
                                    DashboardTaskGridCard(task, taskClick)
                                }
                                is FileItem -> {
                                    val item = gridItem
                                    // Only the card whose id matches the in-flight download is
                                    // marked as downloading. Every other card gets a null
                                    // progress, so at most one card shows progress at a time.
                                    val isDl = downloadingFileId.value == item.id
                                    val prog =
                                        if (isDl) downloadProgress.value else null
                                    // The cache path and its exists() check are worked out again
                                    // on every recomposition of this cell. The card therefore
                                    // reflects whether a cached copy was on disk at that moment.
                                    val cachePath = FileDownloader.cachedFile(context, item.driveFileId, item.ext)
                                    // A null cachedFile tells the card there is no cached copy yet.
                                    val cachedFile: File? = if (cachePath.exists()) cachePath else null
                                    // Ignores presses while another download is running
                                    val onPress = remember(scope, item, context, viewModel) {
                                        {
                                            // A null id means no download is running. A non-null
                                            // id makes the press a no-op for every file card, not
                                            // just the one being downloaded.
                                            if (downloadingFileId.value == null) {
                                                scope.launch {
                                                    // The id and progress are set before any file work,
                                                    // so other presses are ignored from here on and this
                                                    // card starts its progress bar at 0.
                                                    downloadingFileId.value = item.id
                                                    downloadProgress.value = 0f
                                                    // The cache is checked again inside the coroutine,
                                                    // not taken from cachedFile, because cachedFile was
                                                    // computed at composition and the file may have
                                                    // appeared or gone since.
                                                    val cached = FileDownloader.cachedFile(context, item.driveFileId, item.ext)
                                                    if (cached.exists()) {
                                                        // Images go to the preview state as a file Uri, and
                                                        // PDFs set both the local file and the item for the
                                                        // PDF viewer. Any other category is handed to
                                                        // viewModel.openDownloadedFile. The download success
                                                        // branch below uses the same routing.
                                                        when (item.category) {
                                                            com.beldavia.fliport.ui.shared.FileCategory.IMAGE -> {
                                                                previewFile.value = item
                                                                previewUri.value =
                                                                    Uri.fromFile(cached)
                                                            }
                                                            com.beldavia.fliport.ui.shared.FileCategory.PDF -> {
                                                                pdfLocalFile.value =
                                                                    cached
                                                                pdfFile.value = item
                                                            }
                                                            else ->
                                                                viewModel.openDownloadedFile(context, cached)
                                                        }
                                                        // On a cache hit the busy state is cleared and the
                                                        // coroutine returns, so no download is started for a
                                                        // file that is already on disk.
                                                        downloadingFileId.value = null
                                                        downloadProgress.value = 0f
                                                        return@launch
                                                    }
                                                    // runCatching turns any exception thrown by the
                                                    // download into a failure result. That failure is
                                                    // then reported through downloadError instead of
                                                    // escaping the coroutine.
                                                    val result = runCatching {
                                                        // Each progress value reported by the downloader is
                                                        // written straight into downloadProgress. The card
                                                        // sees it through prog only while its id matches
                                                        // downloadingFileId.
                                                        FileDownloader.download(context, viewModel.drive, item.driveFileId, item.ext) { p ->
                                                            downloadProgress.value = p
                                                        }
                                                    }
                                                    // The busy state is cleared before the result is
                                                    // handled, so the grid is idle again whether the
                                                    // download succeeded or failed, and before any
                                                    // preview or viewer opens.
                                                    downloadingFileId.value = null
                                                    downloadProgress.value = 0f
                                                    // On success the downloaded file f is routed by
                                                    // category the same way as a cached copy.
                                                    result.fold(
                                                        onSuccess = { f ->
                                                            when (item.category) {
                                                                com.beldavia.fliport.ui.shared.FileCategory.IMAGE -> {
                                                                    previewFile.value = item
                                                                    previewUri.value =
                                                                        Uri.fromFile(f)
                                                                }
                                                                com.beldavia.fliport.ui.shared.FileCategory.PDF -> {
                                                                    pdfLocalFile.value = f
                                                                    pdfFile.value = item
                                                                }
                                                                else ->
                                                                    viewModel.openDownloadedFile(context, f)
                                                            }
                                                        },
                                                        onFailure = { e ->
                                                            downloadError.value =
                                                                e.message ?: "Download failed"
                                                        },
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // The card gets the tab callback, the downloading flag, the
                                    // progress (null unless this file is downloading), the cached
                                    // file (null if none was found at composition) and the guarded
                                    // press handler.
                                    HomeFileCard(item, onTab, isDl, prog, cachedFile, onPress)
                                }
                            }
                        }
                    }
                    // Add a spacer to balance single-card rows so they don't stretch
                    if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                }
                // This spacer adds 10.dp of vertical gap after every row, including the last one.
                Spacer(Modifier.height(10.dp))
            }
        }
}

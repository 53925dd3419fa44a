/*
 * Holds the admin's file card, the client filter chips and the helpers that download, open and
 * preview files. FileActionState bundles the Compose state these helpers write: the id being
 * downloaded, its progress, the last error, and the file and local copy a preview needs.
 * FilePreviewDialogs passes those holders on to FilePreviews. Each download goes through
 * withDownloadedFile. It marks the file as downloading, fetches it with FileDownloader through the
 * view model's drive, hands the local file to a follow-up step, and then clears the marks in that
 * order. uriMimeType picks a type for files the user picks before they are uploaded.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.FilePreviews
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel
import kotlinx.coroutines.coroutineScope
import java.io.File

// ── File card ─────────────────────────────────────────────────────────────────

/**
 * A file of the admin's lists: a tap previews it, the menu downloads, opens, shares or deletes it.
 * [progress] is null unless this file is the one downloading.
 */
@Composable
fun AdminFileCard(
    file: FileItem,
    isDownloading: Boolean,
    progress: Float?,
    clientName: String,
    onDelete: (() -> Unit)? = null,
    onDownload: () -> Unit = {},
    onOpen: () -> Unit = {},
    onShare: (() -> Unit)? = null,
    highlighted: Boolean = false,
    onPreview: () -> Unit,
) {
    // The menu flag belongs to each card. Every menu item closes the menu before calling its
    // action.
    var menu by remember { mutableStateOf(false) }
    // A tap anywhere on the card previews the file. The menu button takes its own taps.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPreview),
        shape = RoundedCornerShape(14.dp),
        color = if (highlighted) orangeContainer else surface,
        border = BorderStroke(if (highlighted) 2.dp else 1.dp, if (highlighted) orange else border)
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                Modifier.fillMaxWidth().height(72.dp).background(surfaceAlt, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Without a thumbnail URL the box shows the extension in capitals, for example
                // "pdf" as PDF, or FILE when the extension is empty.
                if (file.thumbnailUrl.isNotEmpty()) {
                    AsyncImage(model = file.thumbnailUrl, contentDescription = null, modifier = Modifier.fillMaxSize())
                } else {
                    Text(file.ext.uppercase().ifEmpty { "FILE" }, color = orange, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(file.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (clientName.isNotEmpty()) Text(clientName, color = inkDim, fontSize = 11.sp, maxLines = 1)
                }
                Box {
                    IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "File actions", tint = inkDim) }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Preview, Download and Open are always offered.
                        DropdownMenuItem(text = { Text("Preview") }, onClick = { menu = false; onPreview() })
                        DropdownMenuItem(text = { Text("Download") }, onClick = { menu = false; onDownload() })
                        DropdownMenuItem(text = { Text("Open") }, onClick = { menu = false; onOpen() })
                        // Share and Delete appear only when their callbacks are given, so a caller
                        // can leave either out by passing null.
                        if (onShare != null) DropdownMenuItem(text = { Text("Share") }, onClick = { menu = false; onShare() })
                        if (onDelete != null) DropdownMenuItem(text = { Text("Delete", color = error) }, onClick = { menu = false; onDelete() })
                    }
                }
            }
            // The chip is shown only for files that need approval, and its label is the status
            // name as written, for example PENDING. Because the when is used as a value with no
            // else branch, it must cover every status.
            if (file.requiresApproval) {
                StatusChip(
                    file.approvalStatus.name,
                    when (file.approvalStatus) {
                        FileApprovalStatus.PENDING -> ChipTone.WARNING
                        FileApprovalStatus.APPROVED -> ChipTone.SUCCESS
                        FileApprovalStatus.REJECTED -> ChipTone.ERROR
                    }
                )
            }
            // A null progress while downloading means the size is not known yet.
            if (isDownloading) {
                // A fraction gives a determinate bar that expects a value from 0 to 1. Without
                // one, the indeterminate bar runs.
                if (progress != null) LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth(), color = orange)
                else LinearProgressIndicator(Modifier.fillMaxWidth(), color = orange)
            }
        }
    }
}

// ── Client filter chips ───────────────────────────────────────────────────────

@Composable
internal fun ClientFilterAllChip(filter: MutableState<String?>) {
    // Selected when no client filter is set. Tapping it clears the filter.
    FilterChip(
        selected = filter.value == null, onClick = { filter.value = null }, label = { Text("All") },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = orangeContainer, selectedLabelColor = orange)
    )
}

@Composable
internal fun ClientFilterChip(clientId: String, clientIdToName: Map<String, String>, filter: MutableState<String?>) {
    // Tapping selects this client. Tapping again does not unselect it; only the All chip clears
    // the filter. An id missing from the map is shown as the raw id.
    FilterChip(
        selected = filter.value == clientId, onClick = { filter.value = clientId },
        label = { Text(clientIdToName[clientId] ?: clientId) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = orangeContainer, selectedLabelColor = orange)
    )
}

// ── Download, open and preview ────────────────────────────────────────────────

/** The download and preview state the file cards and their actions share. */
internal class FileActionState {
    /**
     * The FileItem id of the file being downloaded, not its Drive id. null when nothing is
     * downloading.
     */
    val downloadingFileId = mutableStateOf<String?>(null)
    /**
     * The fraction reported by FileDownloader. It is null before the first report and again once
     * the download ends.
     */
    val downloadProgress = mutableStateOf<Float?>(null)
    /**
     * The last failure message. withDownloadedFile sets it on failure and never clears it.
     */
    val downloadError = mutableStateOf<String?>(null)
    /**
     * These four are read by FilePreviews through FilePreviewDialogs. The helpers here only pass
     * them on to StartPreviewAction.
     */
    val previewFile = mutableStateOf<FileItem?>(null)
    val previewUri = mutableStateOf<Uri?>(null)
    val pdfFile = mutableStateOf<FileItem?>(null)
    val pdfLocalFile = mutableStateOf<File?>(null)
}

/** Downloads [file] into the cache with progress, then hands the local copy to [then]. */
private suspend fun withDownloadedFile(
    file: FileItem,
    downloadingFileId: MutableState<String?>,
    fileDownloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: AdminViewModel,
    downloadError: MutableState<String?>,
    then: (File) -> Unit,
) {
    // Both marks are set before the download and cleared after it. Because runCatching catches the
    // exception, a failure cannot skip the reset.
    downloadingFileId.value = file.id
    // Reset so the card shows an indeterminate bar until the first progress report arrives.
    fileDownloadProgress.value = null
    runCatching {
        // Uses the Drive id and extension, not the FileItem id. then runs inside runCatching too,
        // so a failure in the follow-up step is reported in downloadError just like a failed
        // download.
        then(FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext) { fileDownloadProgress.value = it })
    }.onFailure { downloadError.value = it.message }
    // Cleared only after then has returned, so the bar stays up until the follow-up step ends.
    downloadingFileId.value = null
    fileDownloadProgress.value = null
}

/** The body of [StartDownloadAction]: keeps the file in the app's downloads cache. */
internal suspend fun downloadFileInBackground(
    file: FileItem,
    downloadingFileId: MutableState<String?>,
    fileDownloadProgress: MutableState<Float?>,
    context: Context,
    viewModel: AdminViewModel,
    downloadError: MutableState<String?>,
) = withDownloadedFile(file, downloadingFileId, fileDownloadProgress, context, viewModel, downloadError) {
    // Runs only after a successful download, with the local copy left unused.
    Toast.makeText(context, "Downloaded ${file.name}", Toast.LENGTH_SHORT).show()
}

/**
 * coroutineScope gives StartDownloadAction a scope and suspends this call until every coroutine
 * launched in that scope has finished.
 */
internal suspend fun startDownload(
    file: FileItem, downloadingFileId: MutableState<String?>, progress: MutableState<Float?>,
    context: Context, viewModel: AdminViewModel, downloadError: MutableState<String?>,
) = coroutineScope { StartDownloadAction(this, downloadingFileId, file, progress, context, viewModel, downloadError)() }

/** Downloads the file, then opens it in an app that views its type. */
internal suspend fun openDownloadedFile(
    file: FileItem, downloadingFileId: MutableState<String?>, progress: MutableState<Float?>,
    context: Context, viewModel: AdminViewModel, downloadError: MutableState<String?>,
) = withDownloadedFile(file, downloadingFileId, progress, context, viewModel, downloadError) {
    // Runs only when the download succeeded. An exception while opening lands in downloadError.
    FileDownloader.openFile(context, it, file.ext)
}

/**
 * The same pattern as startDownload: the call returns only when everything StartPreviewAction
 * launched in the scope has finished.
 */
internal suspend fun previewDownload(
    file: FileItem, downloadingFileId: MutableState<String?>, progress: MutableState<Float?>,
    context: Context, viewModel: AdminViewModel,
    previewFile: MutableState<FileItem?>, previewUri: MutableState<Uri?>,
    pdfFile: MutableState<FileItem?>, pdfLocalFile: MutableState<File?>, downloadError: MutableState<String?>,
) = coroutineScope {
    // All four preview holders and the error holder are passed on, so whatever this action sets is
    // what FilePreviewDialogs shows.
    StartPreviewAction(this, downloadingFileId, file, progress, context, viewModel, previewFile, previewUri, pdfFile, pdfLocalFile, downloadError)()
}

// ── In-app preview ────────────────────────────────────────────────────────────

/** The image and PDF previews and the download error that [FileActionState] asks for. */
@Composable
internal fun FilePreviewDialogs(state: FileActionState) =
    FilePreviews(state.previewFile, state.previewUri, state.pdfFile, state.pdfLocalFile, state.downloadError)

// ── Picked files ──────────────────────────────────────────────────────────────

/** The resolver's type, else the one the name's extension gives, else a generic binary type. */
internal fun uriMimeType(context: Context, uri: Uri, name: String): String =
    context.contentResolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"

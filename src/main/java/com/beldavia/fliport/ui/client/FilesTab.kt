/*
 * Draws the client's Files tab and the bottom sheet for a single file. FilesTab switches between
 * all files and pending approvals with a two-tab row. On the first tab it puts the accepted or
 * paid quotes first, and it keeps a list state so a highlighted file can be scrolled into view.
 * Tapping a row stores it as the detail file, which opens FileDetailSheet, and clears the
 * highlight through the admin or client view model depending on the mode. The sheet's Open button
 * hands a set of remembered states to DownloadFileAction, and FilePreviews reads those same states
 * to show the opened file. Saving to Downloads copies whatever FileDownloader has cached for the
 * file. FilesTabRowContent builds one quote card that generates the quote PDF and opens it.
 */
package com.beldavia.fliport.ui.client

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.ui.admin.generateQuotePdf
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.FilePreviews
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

/**
 * All the client's files or only those awaiting approval, with the accepted quotes' PDFs on top.
 * A row approves or rejects in place; a tap opens the detail sheet. [highlightFileId] (a Drive file
 * id, as chat messages carry) is scrolled to and outlined until that file is opened.
 */
@Composable
internal fun FilesTab(
    viewModel: ClientViewModel,
    drawerState: DrawerState,
    isAdminView: Boolean,
    adminViewModel: AdminViewModel?,
    highlightFileId: String?
) {
    val files by viewModel.files.collectAsState()
    val pendingApprovals by viewModel.pendingApprovals.collectAsState()
    val quotes by viewModel.quotes.collectAsState()
    val adminSettings = viewModel.adminSettings.collectAsState()
    val context = LocalContext.current
    // Index 0 is All and 1 is Pending. The TabRow, the shown list and the quote strip all read
    // this.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Null while no sheet is open. Setting a file composes FileDetailSheet below the column.
    var detailFile by remember { mutableStateOf<FileItem?>(null) }
    // Hoisted so the highlight effect scrolls the same list the column draws.
    val listState = rememberLazyListState()

    val acceptedQuotes = quotes.filter { it.status == QuoteStatus.ACCEPTED || it.status == QuoteStatus.PAID }
    // The quote strip takes item 0 only on the All tab and only when it has quotes, which shifts
    // every file's index by one.
    val showQuotes = selectedTab.intValue == 0 && acceptedQuotes.isNotEmpty()
    // The Pending tab shows the view model's pendingApprovals list as given, not a filter applied
    // here.
    val shown = if (selectedTab.intValue == 0) files else pendingApprovals

    // Re-runs when the highlight or the list size changes, so a file that arrives after the
    // highlight is set still gets scrolled to. A change that keeps the size does not re-run it.
    LaunchedEffect(highlightFileId, shown.size) {
        // Gives -1 when there is no highlight or no match, and then nothing scrolls.
        val index = shown.indexOfFirst { highlightFileId != null && it.driveFileId == highlightFileId }
        // Example: a highlighted file at index 2 with the quote strip shown scrolls to item 3. The
        // empty-state item never needs an offset, because it appears only when shown is empty, and
        // then nothing matches.
        if (index >= 0) listState.animateScrollToItem(index + if (showQuotes) 1 else 0)
    }

    Column(Modifier.fillMaxSize()) {
        ClientTabHeader("Files", drawerState)
        TabRow(selectedTabIndex = selectedTab.intValue, containerColor = pageBg, contentColor = orange) {
            // The Pending label carries the live count, for example "Pending (3)", even while All
            // is selected.
            listOf("All", "Pending (${pendingApprovals.size})").forEachIndexed { i, label ->
                Tab(selected = selectedTab.intValue == i, onClick = { selectedTab.intValue = i }, text = { Text(label) })
            }
        }
        LazyColumn(state = listState, modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
            // FilesTabItemContent returns an item-scoped composable, which is invoked here with
            // this LazyItemScope.
            if (showQuotes) item { FilesTabItemContent(acceptedQuotes, adminSettings, context)(this) }
            // The empty state is added next to the quote strip, so on All an empty file list still
            // shows the accepted quotes above it.
            if (shown.isEmpty()) item { ClientFilesEmptyStateItem(selectedTab)(this) }
            // Rows are keyed by file id, while the highlight match uses driveFileId, a separate
            // field.
            items(shown, key = { it.id }) { file ->
                val highlighted = highlightFileId != null && file.driveFileId == highlightFileId
                Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) {
                    FileRow(file, viewModel, highlighted) {
                        // The sheet opens for every tap. The highlight is cleared only when this
                        // row was the highlighted one, which removes its outline.
                        detailFile = file
                        if (highlighted) {
                            // In admin view the highlight lives in AdminViewModel, the same source
                            // ClientPortalShell reads. A null adminViewModel skips the clear.
                            if (isAdminView) adminViewModel?.clearHighlightFileId() else viewModel.setHighlightFileId(null)
                        }
                    }
                }
            }
        }
    }
    // Composed only while a file is selected. Dismissing sets the state back to null, which
    // removes the sheet.
    detailFile?.let { file -> FileDetailSheet(file, viewModel) { detailFile = null } }
}

/**
 * A file waits for an answer only while it needs approval and its status is still PENDING.
 * Approved or rejected files show only the chip.
 */
private fun FileItem.awaitsApproval() = requiresApproval && approvalStatus == FileApprovalStatus.PENDING

@Composable
private fun FileRow(file: FileItem, viewModel: ClientViewModel, highlighted: Boolean, onClick: () -> Unit) {
    // The 2dp orange border is the highlight outline. Null keeps the card's default border.
    Card(
        onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surface),
        border = if (highlighted) BorderStroke(2.dp, orange) else null
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = orange)
                Column(Modifier.weight(1f)) {
                    Text(file.name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // Empty parts are dropped before joining. For example, no project and ext
                    // "pdf" give "PDF" with no leading separator.
                    Text(listOf(file.projectTitle, file.ext.uppercase()).filter { it.isNotEmpty() }.joinToString(" · "), color = inkMute, fontSize = 12.sp)
                }
                // The chip shows for any approval state, while the buttons below appear only while
                // the file is pending.
                if (file.requiresApproval) ApprovalChip(file.approvalStatus)
            }
            if (file.awaitsApproval()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // RejectFileAction and ApproveFileAction return click handlers bound to this
                    // view model and file.
                    OutlinedButton(onClick = RejectFileAction(viewModel, file), modifier = Modifier.weight(1f)) { Text("Reject", color = error) }
                    Button(onClick = ApproveFileAction(viewModel, file), modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = success)) { Text("Approve") }
                }
            }
        }
    }
}

@Composable
private fun ApprovalChip(status: FileApprovalStatus) = when (status) {
    FileApprovalStatus.PENDING -> StatusChip("Pending", ChipTone.WARNING)
    FileApprovalStatus.APPROVED -> StatusChip("Approved", ChipTone.SUCCESS)
    FileApprovalStatus.REJECTED -> StatusChip("Rejected", ChipTone.ERROR)
}

// ── Detail sheet ──────────────────────────────────────────────────────────────

/**
 * A file's details: open (images and PDFs preview in the app), save the opened copy to Downloads
 * (a hint asks to open it first when there is no copy yet), and approve or reject.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FileDetailSheet(file: FileItem, viewModel: ClientViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set while a download for this sheet runs. Any non-null value shows the progress bar.
    val downloadingFileId = remember { mutableStateOf<String?>(null) }
    // Null means the progress is unknown, which draws the indeterminate bar instead of a fraction.
    val downloadProgress = remember { mutableStateOf<Float?>(null) }
    // The preview, PDF and error states are written by the Open action and read by FilePreviews at
    // the end of this function.
    val previewFile = remember { mutableStateOf<FileItem?>(null) }
    val previewUri = remember { mutableStateOf<Uri?>(null) }
    val pdfFile = remember { mutableStateOf<FileItem?>(null) }
    val pdfLocalFile = remember { mutableStateOf<File?>(null) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    // The result of the last save attempt, passed to the save button's content.
    val savedToDownloads = remember { mutableStateOf(false) }
    val showOpenFirstHint = remember { mutableStateOf(false) }
    // Re-runs when the hint flag changes. It hands the state to showOpenFirstHintTimer only when
    // the flag turns true.
    LaunchedEffect(showOpenFirstHint.value) { if (showOpenFirstHint.value) showOpenFirstHintTimer(showOpenFirstHint) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(file.name, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (file.projectTitle.isNotEmpty()) Text("Project: ${file.projectTitle}", color = inkDim, fontSize = 13.sp)
            if (file.taskTitle.isNotEmpty()) Text("Task: ${file.taskTitle}", color = inkDim, fontSize = 13.sp)
            if (file.uploadedByName.isNotEmpty()) Text("From ${file.uploadedByName}", color = inkMute, fontSize = 12.sp)
            if (file.requiresApproval) ApprovalChip(file.approvalStatus)
            // The bar depends only on whether a download id is set, not on the progress value.
            if (downloadingFileId.value != null) {
                val p = downloadProgress.value
                if (p != null) LinearProgressIndicator(progress = { p }, Modifier.fillMaxWidth(), color = orange)
                else LinearProgressIndicator(Modifier.fillMaxWidth(), color = orange)
            }
            // DownloadFileAction builds the click handler from the scope and every state it
            // writes. Those states are remembered here so the sheet and FilePreviews see the same
            // values.
            Button(
                onClick = DownloadFileAction(scope, downloadingFileId, file, downloadProgress, context, viewModel,
                    previewFile, previewUri, pdfFile, pdfLocalFile, downloadError),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black)
            ) { Text("Open", fontWeight = FontWeight.Bold) }
            OutlinedButton(
                onClick = {
                    val cached = FileDownloader.cachedFile(context, file.driveFileId, file.ext)
                    if (!cached.exists()) showOpenFirstHint.value = true
                    else savedToDownloads.value = saveToDownloads(context, cached, file.name)
                },
                modifier = Modifier.fillMaxWidth()
            ) { FileDetailButtonContent(savedToDownloads) }
            // Shown while the flag is true. Only a missing cached copy sets it.
            if (showOpenFirstHint.value) Text("Open the file first, then save it.", color = inkMute, fontSize = 12.sp)
            if (file.awaitsApproval()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The handler is built and invoked at once, and then the sheet closes. The
                    // sheet still holds the file it was given, so its chip is not refreshed before
                    // closing.
                    OutlinedButton(onClick = { FileRejectAction(viewModel, file)(); onDismiss() }, modifier = Modifier.weight(1f)) { Text("Reject", color = error) }
                    Button(onClick = { FileApproveAction(viewModel, file)(); onDismiss() }, modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = success)) { Text("Approve") }
                }
            }
        }
    }
    FilePreviews(previewFile, previewUri, pdfFile, pdfLocalFile, downloadError)
}

/** Copies [file] into the public Downloads as [name]; false when the copy cannot be made. */
private fun saveToDownloads(context: Context, file: File, name: String): Boolean {
    // MediaStore.Downloads is available from API 29 onward.
    val resolver = context.contentResolver
    // Only the display name is given, so the entry goes to the collection's default location.
    val values = ContentValues().apply { put(MediaStore.Downloads.DISPLAY_NAME, name) }
    // insert returns null when the provider refuses the row, and then false is returned with
    // nothing written.
    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
    // use closes both streams even when the copy throws. A stream the resolver cannot open also
    // returns false.
    resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: return false
    return true
}

// ── Quote PDFs ────────────────────────────────────────────────────────────────

/** One accepted quote in the Files tab's PDF strip; a tap generates the PDF and opens it. */
internal fun FilesTabRowContent(
    quotes: List<Quote>,
    adminSettings: State<AdminSettings?>,
    context: Context
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val quote = quotes[index]
    Card(
        onClick = {
            generateQuotePdf(context, quote, adminSettings.value?.studioName ?: "") { f ->
                if (f != null) FileDownloader.openFile(context, f, "pdf")
                else Toast.makeText(context, "Failed to generate PDF", Toast.LENGTH_SHORT).show()
            }
        },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        // The card's tap generates the PDF through a callback: a non-null file opens as "pdf", and
        // null shows a short toast. The studio name falls back to empty text while settings are
        // null.
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.PictureAsPdf, null, Modifier.size(20.dp), tint = error)
            Column {
                Text(quote.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(quote.id, color = inkMute, fontSize = 11.sp)
            }
        }
    }
}

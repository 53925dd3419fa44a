/*
 * Builds the client's Home tab, the grid cards it uses, the awaiting-quote card and the task
 * detail dialog. HomeTab collects the user, files, pending approvals, quotes and workflow tasks,
 * and splits REVIEW tasks into those waiting on the client and the rest. It passes a mixed list of
 * those tasks and up to four files to HomeTabItemContent, together with the download and preview
 * states it remembers. The task dialog and FilePreviews sit outside the lazy list and read those
 * same states, so a grid action that sets a task or a download result makes them appear.
 * TaskDetailDialog switches between an info view, a mark-done view and a comment view, and acts
 * only on Send or Mark Done.
 */
package com.beldavia.fliport.ui.client

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.components.FilePreviews
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.ui.theme.warning
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import java.io.File

// ── Home tab ──────────────────────────────────────────────────────────────────

/**
 * The client's home: greeting, files to approve, payment summary, quotes awaiting an answer, and
 * a grid of the tasks in review and the studio's latest files.
 */
@Composable
internal fun HomeTab(
    viewModel: ClientViewModel,
    authViewModel: AuthViewModel,
    drawerState: DrawerState,
    isAdminView: Boolean,
    onNavigateTo: (ClientTab) -> Unit
) {
    // Kept as State, so HomeTabUserSummary receives the State itself while UserHeader gets the
    // current value.
    val userState = viewModel.currentUser.collectAsState()
    val files by viewModel.files.collectAsState()
    val pendingApprovals by viewModel.pendingApprovals.collectAsState()
    val quotes by viewModel.quotes.collectAsState()
    val workflowTasks by viewModel.workflowTasks.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Passed to the grid content. Any non-null value shows TaskDetailDialog at the end of this
    // function.
    val taskDetailDialog = remember { mutableStateOf<ProjectTask?>(null) }
    val downloadingFileId = remember { mutableStateOf<String?>(null) }
    // Starts at 0f and is never null here, unlike the nullable progress in FileDetailSheet.
    val downloadProgress = remember { mutableStateOf(0f) }
    val previewFile = remember { mutableStateOf<FileItem?>(null) }
    val previewUri = remember { mutableStateOf<Uri?>(null) }
    val pdfFile = remember { mutableStateOf<FileItem?>(null) }
    val pdfLocalFile = remember { mutableStateOf<File?>(null) }
    val downloadError = remember { mutableStateOf<String?>(null) }

    // The same split as ClientDashboardScreen: REVIEW tasks wait on the client or on the studio.
    val approvalTasks = workflowTasks.filter { it.status == TaskStatus.REVIEW && it.waitingOn == "client" }
    // Takes every REVIEW task not waiting on the client, including one with an empty waitingOn.
    val submittedTasks = workflowTasks.filter { it.status == TaskStatus.REVIEW && it.waitingOn != "client" }
    // Only AWAITING quotes ask for an answer here. Accepted and paid ones appear in Files and
    // Services.
    val awaitingQuotes = quotes.filter { it.status == QuoteStatus.AWAITING }
    // Typed Any because it mixes ProjectTask and FileItem entries, so whatever renders it has to
    // tell them apart by type. The order is client-waiting tasks, then submitted tasks, then the
    // first four files. For example, 1 + 2 + 4 gives 7 entries.
    val gridItems: List<Any> = approvalTasks + submittedTasks + files.take(4)

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            // The header actions are left out in admin view, but the drawer button stays.
            ClientTabHeader("Home", drawerState) { if (!isAdminView) ClientDashboardTopBarActions(authViewModel) }
        }
        item { Box(Modifier.padding(horizontal = 20.dp)) { UserHeader(userState.value) } }
        // The banner shows only when something awaits approval. Its action switches to the Files
        // tab through onNavigateTo.
        if (pendingApprovals.isNotEmpty()) {
            item {
                Box(Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp)) {
                    PendingApprovalsHeader({ onNavigateTo(ClientTab.FILES) }, pendingApprovals)
                }
            }
        }
        // The summary card always shows, even with no quotes or files.
        item { SectionCard(Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp)) { HomeTabUserSummary(userState) } }
        if (awaitingQuotes.isNotEmpty()) {
            item {
                Text("QUOTES AWAITING YOUR ANSWER", Modifier.padding(start = 20.dp, top = 20.dp, bottom = 8.dp),
                    color = warning, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }
            // Keyed by quote id. A quote leaves this list as soon as its status is no longer
            // AWAITING.
            items(awaitingQuotes, key = { it.id }) { quote ->
                Box(Modifier.padding(horizontal = 20.dp, vertical = 5.dp)) { AwaitingQuoteCard(quote, viewModel) }
            }
        }
        // The whole grid is a single list item, so HomeTabItemContent lays out its own rows. It
        // also receives the full files list, not only the four in gridItems.
        if (gridItems.isNotEmpty()) {
            item {
                HomeTabItemContent(
                    studioFiles = files, onTab = onNavigateTo, approvalTasks = approvalTasks,
                    submittedTasks = submittedTasks, gridItems = gridItems, context = context, scope = scope,
                    viewModel = viewModel, taskDetailDialog = taskDetailDialog, downloadingFileId = downloadingFileId,
                    downloadProgress = downloadProgress, previewFile = previewFile, previewUri = previewUri,
                    pdfFile = pdfFile, pdfLocalFile = pdfLocalFile, downloadError = downloadError
                )
            }
        }
    }

    // Dismissing clears the state. The dialog's own actions also call onDismiss after acting.
    taskDetailDialog.value?.let { task -> TaskDetailDialog(task, viewModel) { taskDetailDialog.value = null } }
    FilePreviews(previewFile, previewUri, pdfFile, pdfLocalFile, downloadError)
}

// ── Grid cards ────────────────────────────────────────────────────────────────

/** A task in the home grid: the pending card when it waits on the client, else the in-review one. */
@Composable
internal fun DashboardTaskGridCard(task: ProjectTask, onClick: () -> Unit) {
    // Only waitingOn picks the look here, and the status is not checked, unlike in
    // TaskDetailDialog.
    val waitsOnClient = task.waitingOn == "client"
    Card(
        onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (waitsOnClient) orangeContainer else Color(0xFFE8F2FC))
    ) {
        if (waitsOnClient) TaskCardContent(task) else InReviewTaskCardContent(task)
    }
}

/** A studio file in the home grid; a cached image shows itself, a pending approval links to Files. */
@Composable
internal fun HomeFileCard(
    item: FileItem,
    onTab: (ClientTab) -> Unit,
    isDownloading: Boolean,
    progress: Float?,
    cachedFile: File?,
    onPress: () -> Unit
) {
    Card(onClick = onPress, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surface)) {
        Box(Modifier.fillMaxWidth().height(90.dp).background(surfaceAlt), contentAlignment = Alignment.Center) {
            // For images, a cached local file wins over the thumbnail url, while other types use
            // only the thumbnail. Blank urls become null and fall back to the icon. For example, a
            // png with no cached file and an empty thumbnail shows the icon.
            val image: Any? = if (isImageFile(item.ext)) cachedFile ?: item.thumbnailUrl.ifBlank { null } else item.thumbnailUrl.ifBlank { null }
            if (image != null) {
                AsyncImage(image, item.name, Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, Modifier.size(32.dp), tint = inkMute)
            }
        }
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // For example, ext "jpg" with sizeMb "2.4" gives "JPG · 2.4 MB". A blank size leaves
            // only the extension.
            Text(item.ext.uppercase() + if (item.sizeMb.isNotBlank()) " · ${item.sizeMb} MB" else "", color = inkMute, fontSize = 11.sp)
            if (isDownloading) {
                // Zero or null progress uses the indeterminate bar, so a download that has not
                // reported progress yet still animates.
                if (progress != null && progress > 0f) LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth(), color = orange, trackColor = border)
                else LinearProgressIndicator(Modifier.fillMaxWidth(), color = orange, trackColor = border)
            }
            // The same test as awaitsApproval in FilesTab. Review sends the client to Files rather
            // than approving here.
            if (item.requiresApproval && item.approvalStatus == FileApprovalStatus.PENDING) {
                TextButton(onClick = { onTab(ClientTab.FILES) }, contentPadding = PaddingValues(0.dp)) {
                    Text("Review →", color = orange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// ── Quotes ────────────────────────────────────────────────────────────────────

@Composable
private fun AwaitingQuoteCard(quote: Quote, viewModel: ClientViewModel) {
    SectionCard {
        Text(quote.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Uses the same thousands-grouped, no-decimals format as the Services and Files cards.
        Text("K ${String.format("%,.0f", quote.amount)}", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
        // expires is shown as stored, without parsing.
        if (quote.expires.isNotEmpty()) Text("Valid until ${quote.expires}", color = inkMute, fontSize = 12.sp)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // DeclineQuoteAction and AcceptQuoteAction return the click handlers for this quote.
            OutlinedButton(onClick = DeclineQuoteAction(viewModel, quote), modifier = Modifier.weight(1f)) { Text("Decline", color = inkDim) }
            Button(onClick = AcceptQuoteAction(viewModel, quote), modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black)) { Text("Accept", fontWeight = FontWeight.Bold) }
        }
    }
}

// ── Task dialog ───────────────────────────────────────────────────────────────

/**
 * A task's details. When it waits on the client it can be marked done, or sent back with a
 * comment ("Request changes" opens the comment field).
 */
@Composable
internal fun TaskDetailDialog(task: ProjectTask, viewModel: ClientViewModel, onDismiss: () -> Unit) {
    // Both the status and waitingOn must match, so a task waiting on the client in any other
    // status gets only Close.
    val waitsOnClient = task.status == TaskStatus.REVIEW && task.waitingOn == "client"
    // Keyed by task id, so opening a different task resets the comment mode and its text.
    var requesting by remember(task.id) { mutableStateOf(false) }
    var comment by remember(task.id) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(task.title, color = ink, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (task.description.isNotEmpty()) Text(task.description, color = inkDim, fontSize = 13.sp)
                if (task.projectTitle.isNotEmpty()) Text("Project: ${task.projectTitle}", color = inkMute, fontSize = 12.sp)
                if (task.attachedFileName.isNotEmpty()) Text("File: ${task.attachedFileName}", color = inkMute, fontSize = 12.sp)
                if (requesting) {
                    // While requesting, the comment field takes the place of the mark-done hint.
                    OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text("What should change?") })
                } else if (waitsOnClient) {
                    Text("Mark this task as done to confirm completion.", color = inkMute, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            when {
                // Send stays disabled for blank text and sends the trimmed comment. For example, "
                // fix logo " is sent as "fix logo".
                requesting -> Button(
                    onClick = { viewModel.requestChanges(task.id, comment.trim()); onDismiss() },
                    enabled = comment.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black)
                ) { Text("Send") }
                // MarkTaskDoneAction returns a handler that is invoked at once, before the dialog
                // closes.
                waitsOnClient -> Button(
                    onClick = { MarkTaskDoneAction(viewModel, task)(); onDismiss() },
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black)
                ) { Text("Mark Done") }
                else -> TextButton(onClick = onDismiss) { Text("Close", color = inkDim) }
            }
        },
        dismissButton = {
            if (requesting) TextButton(onClick = { requesting = false }) { Text("Cancel", color = inkDim) }
            else if (waitsOnClient) TextButton(onClick = { requesting = true }) { Text("Request changes", color = inkDim) }
        },
        containerColor = surface
    )
}

/*
 * Shows the client's workflow tasks in four status sections and hosts the dialogs that act on
 * them. TasksTab splits workflowTasks by status and waitingOn and emits each non-empty group
 * through taskSection. Three remembered values decide which dialog is open: taskDialog for a task
 * waiting on the client, attachingTaskId for submitting files and a note, and showAddTask for the
 * admin-only AddTaskDialog. SubmitTaskDialog hands the picked files to submitTaskFiles, which
 * sends them one at a time through submitTaskForReview and starts each call from the previous
 * call's callback. The dialog closes after the last call completes.
 */
package com.beldavia.fliport.ui.client

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.components.displayName
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.warning
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.beldavia.fliport.viewmodel.UploadState

// ── Tasks tab ─────────────────────────────────────────────────────────────────

/**
 * The client's tasks by state: waiting on the client (mark done or request changes), to do
 * (submit files and a note for review), in review, and done. In admin view "+" adds a task.
 */
@Composable
internal fun TasksTab(
    viewModel: ClientViewModel,
    drawerState: DrawerState,
    isAdminView: Boolean,
    adminViewModel: AdminViewModel?
) {
    val tasks by viewModel.workflowTasks.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    // The scope is tied to this composable's lifetime and is passed only to the header.
    val scope = rememberCoroutineScope()
    // showAddTask and attachingTaskId are kept as MutableState objects rather than delegated vars.
    // That way they can be handed by reference to TasksTabHeader and SetAttachingTaskIdAction.
    val showAddTask = remember { mutableStateOf(false) }
    val attachingTaskId = remember { mutableStateOf<String?>(null) }
    var taskDialog by remember { mutableStateOf<ProjectTask?>(null) }

    val waiting = tasks.filter { it.status == TaskStatus.REVIEW && it.waitingOn == "client" }
    val open = tasks.filter { it.status == TaskStatus.TODO || it.status == TaskStatus.IN_PROGRESS }
    val inReview = tasks.filter { (it.status == TaskStatus.REVIEW && it.waitingOn != "client") || it.status == TaskStatus.SUBMITTED }
    val done = tasks.filter { it.status == TaskStatus.DONE }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { TasksTabHeader(scope, drawerState, isAdminView, showAddTask) }
        // The empty state appears only when there are no tasks at all. If tasks exist but none fit
        // a section, the list shows just the header.
        if (tasks.isEmpty()) item { EmptyState(Icons.Default.TaskAlt, "No tasks yet", "Tasks from the studio will appear here") }
        // Tapping a waiting task stores it in taskDialog, which opens TaskDetailDialog over the
        // list.
        taskSection("Waiting on you", warning, waiting) { PendingApprovalTaskItem(it) { taskDialog = it } }
        taskSection("To do", ink, open) { OpenTaskItem(it, SetAttachingTaskIdAction(it, attachingTaskId)) }
        taskSection("In review", inkDim, inReview) { TaskInReviewItem(it) }
        taskSection("Done", success, done) { DoneTaskItem(it) }
    }

    // The dialogs are composed after the list so they draw over it. Each one closes by resetting
    // the state that opened it to null or false.
    taskDialog?.let { task -> TaskDetailDialog(task, viewModel) { taskDialog = null } }
    attachingTaskId.value?.let { taskId -> SubmitTaskDialog(taskId, viewModel) { attachingTaskId.value = null } }
    // Copying the delegated user into a local val lets the null check below smart-cast it to a
    // non-null AppUser for AddTaskDialog.
    val client = user
    // The dialog opens only when the flag is set, an admin view model was passed, and a client
    // user is loaded. If either of the last two is missing, nothing opens, even with the flag set.
    if (showAddTask.value && adminViewModel != null && client != null) {
        AddTaskDialog(adminViewModel, client) { showAddTask.value = false }
    }
}

/**
 * Adds a coloured uppercase heading plus one row per task. For an empty list it adds nothing at
 * all, so empty groups leave no stray heading. The row lambda picks the card each section uses.
 */
private fun LazyListScope.taskSection(title: String, color: Color, tasks: List<ProjectTask>, row: @Composable (ProjectTask) -> Unit) {
    if (tasks.isEmpty()) return
    item {
        Text(title.uppercase(), Modifier.padding(start = 20.dp, top = 12.dp, bottom = 6.dp),
            color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
    // Row keys are task ids shared by all four sections in one LazyColumn, so they must be unique
    // across the whole task list. Because the filters above are disjoint for the statuses they
    // cover, each task is emitted only once.
    items(tasks, key = { it.id }) { task -> Box(Modifier.padding(horizontal = 20.dp, vertical = 5.dp)) { row(task) } }
}

/**
 * Card for a task the client still has to do. The project, description and change-request lines
 * appear only when non-empty, and change requests show as "Your changes: …". The button only fires
 * onSubmit, which TasksTab builds from the task and attachingTaskId.
 */
@Composable
private fun OpenTaskItem(task: ProjectTask, onSubmit: () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = surface)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(task.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (task.projectTitle.isNotEmpty()) Text(task.projectTitle, color = inkMute, fontSize = 12.sp)
            if (task.description.isNotEmpty()) Text(task.description, color = inkDim, fontSize = 12.sp, maxLines = 3)
            if (task.clientComment.isNotEmpty()) Text("Your changes: ${task.clientComment}", color = warning, fontSize = 12.sp)
            OutlinedButton(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) { Text("Submit for review", color = orange) }
        }
    }
}

/**
 * Compact row for finished tasks: a check icon and the dimmed title, with no actions.
 */
@Composable
private fun DoneTaskItem(task: ProjectTask) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = surface)) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CheckCircle, null, tint = success)
            Text(task.title, Modifier.weight(1f), color = inkDim, fontSize = 14.sp)
        }
    }
}

// ── Submit for review ─────────────────────────────────────────────────────────

/** Picks files (optional) and a note for [taskId], then sends them; closes once all are sent. */
@Composable
private fun SubmitTaskDialog(taskId: String, viewModel: ClientViewModel, onClose: () -> Unit) {
    // The context is needed to look up display names for the picked content URIs.
    val context = LocalContext.current
    // Each picked file is kept as its URI paired with a display name. Repeated picks append, so a
    // file chosen twice is listed and sent twice.
    val pickedFiles = remember { mutableStateOf<List<Pair<Uri, String>>>(emptyList()) }
    var note by remember { mutableStateOf("") }
    // Once Submit is pressed, submitting disables the picker, Cancel, Submit and outside-tap
    // dismissal. Nothing in this dialog resets it, so the dialog stays locked until onClose runs
    // from submitTaskFiles.
    var submitting by remember { mutableStateOf(false) }
    val uploadState by viewModel.uploadState.collectAsState()
    // GetMultipleContents returns an empty list when the picker is cancelled, which appends
    // nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pickedFiles.value = pickedFiles.value + uris.map { it to displayName(context, it) }
    }
    AlertDialog(
        onDismissRequest = { if (!submitting) onClose() },
        title = { Text("Submit for review", color = ink, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !submitting, modifier = Modifier.fillMaxWidth()) {
                    with(AttachFilesLabel(pickedFiles)) { invoke() }
                }
                // maxLines = 1 keeps long file names from stretching the dialog.
                pickedFiles.value.forEach { Text("• ${it.second}", color = inkDim, fontSize = 12.sp, maxLines = 1) }
                FlipportTextField(note, { note = it }, "Note for the studio", singleLine = false)
                // Progress shows only during this dialog's own submission, and only while the
                // shared uploadState is Uploading. It names the current file, and
                // LinearProgressIndicator expects its fraction in the range 0 to 1.
                val uploading = uploadState as? UploadState.Uploading
                if (submitting && uploading != null) {
                    Text("Uploading ${uploading.fileName}", color = inkMute, fontSize = 12.sp)
                    LinearProgressIndicator(progress = { uploading.progress }, Modifier.fillMaxWidth(), color = orange)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val user = viewModel.currentUser.value ?: return@Button
                    submitting = true
                    submitTaskFiles(viewModel, user, taskId, pickedFiles.value, note.trim(), onClose)
                },
                enabled = !submitting && (pickedFiles.value.isNotEmpty() || note.isNotBlank()),
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black)
            ) { Text("Submit") }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !submitting) { Text("Cancel", color = inkDim) } },
        containerColor = surface
    )
}

/**
 * Sends [files] one after another through submitTaskForReview, the note with the last one; a note
 * alone is sent without a file. [onDone] runs after the last.
 */
private fun submitTaskFiles(
    viewModel: ClientViewModel, user: AppUser, taskId: String, files: List<Pair<Uri, String>>,
    note: String, onDone: () -> Unit, index: Int = 0
) {
    // With an empty list, getOrNull(0) is null and lastIndex is -1, so index 0 already counts as
    // last. That single call goes out with a null URI, an empty name and the note.
    val file = files.getOrNull(index)
    // For three files (lastIndex 2), calls run with index 0, 1 and 2. Only index 2 carries the
    // note and then triggers onDone.
    val last = index >= files.lastIndex
    // The next call starts only from inside the previous call's callback, so files go out one at a
    // time, in the order they were picked.
    viewModel.submitTaskForReview(file?.first, user, file?.second ?: "", taskId, if (last) note else "") {
        if (last) onDone() else submitTaskFiles(viewModel, user, taskId, files, note, onDone, index + 1)
    }
}

// ── Admin view: add a task ────────────────────────────────────────────────────

@Composable
private fun AddTaskDialog(adminViewModel: AdminViewModel, client: AppUser, onClose: () -> Unit) {
    // Admin-only form for a new task for the given client. The title is required; the description
    // and a single file are optional.
    val context = LocalContext.current
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var file by remember { mutableStateOf<Pair<Uri, String>?>(null) }
    // Only one file can be attached. A new pick replaces the old one, and a cancelled pick returns
    // a null URI, which keeps the earlier choice.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) file = uri to displayName(context, uri)
    }
    // On confirm, the dialog calls createClientTask when no file is attached and
    // createClientTaskWithFile otherwise, then closes at once without waiting for the view model.
    // The title is passed untrimmed; only a blank title keeps the button disabled.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("New task for ${client.name}", color = ink, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                FlipportTextField(title, { title = it }, "Title")
                FlipportTextField(description, { description = it }, "Description", singleLine = false)
                OutlinedButton(onClick = { picker.launch("*/*") }, modifier = Modifier.fillMaxWidth()) {
                    Text(file?.second ?: "Attach a file (optional)", maxLines = 1)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val f = file
                    if (f == null) adminViewModel.createClientTask(client.id, title, description)
                    else adminViewModel.createClientTaskWithFile(clientId = client.id, clientName = client.name, title = title,
                        description = description, fileUri = f.first, fileName = f.second)
                    onClose()
                },
                enabled = title.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black)
            ) { Text("Add task") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel", color = inkDim) } },
        containerColor = surface
    )
}

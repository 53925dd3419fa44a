package com.beldavia.fliport.ui.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.components.displayName
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.UploadState
import kotlinx.coroutines.launch

// ── Screen and tab ────────────────────────────────────────────────────────────

@Composable
fun AdminFilesScreen(vm: AdminViewModel, onBack: () -> Unit) {
    val highlightFileId by vm.highlightFileId.collectAsState()
    AdminFilesContent(vm, highlightFileId) { FlipportTopBar("Files", onBack) }
}

@Composable
fun AdminFilesTab(vm: AdminViewModel, drawerState: DrawerState, highlightFileId: String?) {
    AdminFilesContent(vm, highlightFileId) { AdminTabTopBar("Files", drawerState) }
}

/**
 * Every file, filterable by client, with the upload status on top. The file whose Drive id is
 * [highlightFileId] is marked and scrolled to; the highlight is cleared on leaving.
 */
@Composable
private fun AdminFilesContent(vm: AdminViewModel, highlightFileId: String?, topBar: @Composable () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files by vm.files.collectAsState()
    val clients by vm.clients.collectAsState()
    val projects by vm.projects.collectAsState()
    val uploadState = vm.uploadState.collectAsState()
    val uploadName = remember { mutableStateOf("") }
    val actions = remember { FileActionState() }
    val filter = remember { mutableStateOf<String?>(null) }
    var uploadSheet by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val clientIdToName = clients.associate { it.id to it.name }
    val clientIds = files.map { it.clientId }.filter { it.isNotBlank() }.distinct()
    val shown = filter.value?.takeIf { it in clientIds }?.let { id -> files.filter { it.clientId == id } } ?: files
    // Items above the files: the upload status and, with two or more clients, the chips.
    val headerItems = if (clientIds.size > 1) 2 else 1

    LaunchedEffect(highlightFileId, shown.size) {
        val index = shown.indexOfFirst { highlightFileId != null && it.driveFileId == highlightFileId }
        if (index >= 0) listState.animateScrollToItem(index + headerItems)
    }
    DisposableEffect(Unit) { onDispose { vm.clearHighlightFileId() } }

    Scaffold(
        topBar = topBar,
        containerColor = pageBg,
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Upload") }, icon = { Icon(Icons.Default.CloudUpload, "Upload") },
                onClick = { uploadSheet = true }, containerColor = orange, contentColor = Color.Black
            )
        }
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { UploadStatus(uploadState, uploadName, onCancel = vm::cancelUpload, onDismiss = vm::clearUploadState) }
            if (clientIds.size > 1) {
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item { ClientFilterAllChip(filter) }
                        items(clientIds) { ClientFilterChip(it, clientIdToName, filter) }
                    }
                }
            }
            if (shown.isEmpty()) item { EmptyState(Icons.Default.AttachFile, "No files yet", "Upload one with Upload.") }
            items(shown, key = { it.id }) { f ->
                val busy = actions.downloadingFileId
                AdminFileCard(
                    file = f,
                    isDownloading = busy.value == f.id,
                    progress = if (busy.value == f.id) actions.downloadProgress.value else null,
                    clientName = clientIdToName[f.clientId] ?: "",
                    onDelete = { vm.deleteFile(f.id) },
                    onDownload = StartDownloadAction(scope, busy, f, actions.downloadProgress, context, vm, actions.downloadError),
                    onOpen = {
                        // Claimed at the tap, so a second quick tap finds it busy.
                        if (busy.value == null) { busy.value = f.id; scope.launch {
                            openDownloadedFile(f, busy, actions.downloadProgress, context, vm, actions.downloadError)
                        } }
                    },
                    onShare = StartShareAction(scope, busy, f, actions.downloadProgress, context, vm, actions.downloadError),
                    highlighted = highlightFileId != null && f.driveFileId == highlightFileId,
                    onPreview = StartPreviewAction(
                        scope, busy, f, actions.downloadProgress, context, vm,
                        actions.previewFile, actions.previewUri, actions.pdfFile, actions.pdfLocalFile, actions.downloadError
                    )
                )
            }
        }
    }
    FilePreviewDialogs(actions)
    if (uploadSheet) UploadSheet(vm, clients, projects, uploadName, onDismiss = { uploadSheet = false })
}

/** Upload progress with a cancel, then the outcome until dismissed. */
@Composable
private fun UploadStatus(uploadState: androidx.compose.runtime.State<UploadState>, uploadName: MutableState<String>, onCancel: () -> Unit, onDismiss: () -> Unit) {
    Column {
        AnimatedVisibility(visible = uploadState.value is UploadState.Uploading) {
            Column {
                UploadProgressContent(uploadState, uploadName)(this@AnimatedVisibility)
                TextButton(onClick = onCancel) { Text("Cancel upload", color = error) }
            }
        }
        when (val s = uploadState.value) {
            is UploadState.Success -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Uploaded ${s.fileName}", color = success, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
            is UploadState.Error -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.message, color = error, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
            else -> Unit
        }
    }
}

/**
 * Picks a client, optionally one of its projects (whose files may wait for the client's
 * approval), then the file; the upload runs in [com.beldavia.fliport.util.UploadForegroundService].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UploadSheet(vm: AdminViewModel, clients: List<AppUser>, projects: List<Project>, uploadName: MutableState<String>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var client by remember { mutableStateOf<AppUser?>(null) }
    var project by remember { mutableStateOf<Project?>(null) }
    var requiresApproval by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val c = client
        if (uri != null && c != null) {
            val name = displayName(context, uri)
            val mime = uriMimeType(context, uri, name)
            uploadName.value = name
            val p = project
            if (p != null) vm.uploadFile(uri, name, mime, c.id, c.name, p.id, p.title, requiresApproval, taskTitle = "")
            else vm.uploadClientFile(uri, name, mime, c.id, c.name)
            onDismiss()
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = surface) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Upload a file", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            OptionPicker("Client", client?.name, clients.map { it.id to it.name }) { id ->
                client = clients.first { it.id == id }
                project = null
            }
            val clientProjects = projects.filter { it.clientId == client?.id }
            if (clientProjects.isNotEmpty()) {
                OptionPicker("Project", project?.title ?: "None", listOf("" to "None") + clientProjects.map { it.id to it.title }) { id ->
                    project = clientProjects.firstOrNull { it.id == id }
                }
            }
            if (project != null) {
                Row(Modifier.clickable { requiresApproval = !requiresApproval }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(requiresApproval, { requiresApproval = it }, colors = CheckboxDefaults.colors(checkedColor = orange))
                    Text("Client must approve this file", color = ink, fontSize = 13.sp)
                }
            }
            OrangeButton("Choose file", enabled = client != null, modifier = Modifier.fillMaxWidth(), onClick = { picker.launch("*/*") })
        }
    }
}

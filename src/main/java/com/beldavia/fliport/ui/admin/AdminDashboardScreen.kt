/*
 * Builds the admin home: a scaffolded screen around shared content, plus the StatCard used for
 * counts. The content collects the view model's settings, clients, access requests, projects,
 * quotes and files. On each recomposition it derives counts, a client-name map and the first
 * twenty files. Everything is laid out in one LazyColumn: a greeting, an access-request card shown
 * only when needed, the stat rows, optional pinned projects and the file grid. One remembered
 * FileActionState is handed to the grid field by field and read back by FilePreviewDialogs, so
 * downloads started from a card and the dialogs share the same state.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.pendingApprovalFiles

/** The admin dashboard; [onNavigate] gets the route a card asks for, e.g. "admin_clients". */
@Composable
fun AdminDashboardScreen(viewModel: AdminViewModel, onNavigate: (String) -> Unit) {
    // No onViewAsClientByProject is passed here, so pinned projects never show on this screen.
    Scaffold(topBar = { FlipportTopBar("Dashboard") }, containerColor = pageBg) { padding ->
        Box(Modifier.padding(padding)) { AdminDashboardContent(viewModel, onNavigate) }
    }
}

/**
 * Counts, pending access requests and the recent files grid. Pinned projects are listed only when
 * [onViewAsClientByProject] is given (the shell's home tab).
 */
@Composable
internal fun AdminDashboardContent(
    viewModel: AdminViewModel,
    onNavigate: (String) -> Unit,
    onViewAsClientByProject: ((Project) -> Unit)? = null,
) {
    val settings by viewModel.adminSettings.collectAsState()
    // clients and accessRequests stay State objects because the card builders below take the State
    // itself. The other flows are read by delegation.
    val clients = viewModel.clients.collectAsState()
    val accessRequests = viewModel.accessRequests.collectAsState()
    val projects by viewModel.projects.collectAsState()
    val quotes by viewModel.quotes.collectAsState()
    val files by viewModel.files.collectAsState()
    // remember keyed on the view model keeps one derived flow from pendingApprovalFiles instead of
    // building a new one on every recomposition. Only its size is used, for the pending-files
    // card.
    val pendingFiles by remember(viewModel) { viewModel.files.pendingApprovalFiles() }.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    // One holder for the whole grid: there is a single downloading id and a single progress value,
    // so the grid tracks one download at a time.
    val actions = remember { FileActionState() }
    // null selects every client, which is the value ClientFilterAllChip sets.
    val fileClientFilter = remember { mutableStateOf<String?>(null) }
    // Rebuilt on each recomposition. If two clients share an id, associate keeps the later pair,
    // so the later name wins.
    val clientIdToName = clients.value.associate { it.id to it.name }
    // The first twenty files in the order the flow emits them, or all of them when there are
    // fewer.
    val recentFiles = files.take(20)

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column {
                Text("Welcome back", color = inkMute, fontSize = 12.sp)
                Text(settings.studioName, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The card is added only when the access-request list is non-empty, so it takes no space
        // otherwise.
        if (accessRequests.value.isNotEmpty()) item { AdminDashboardItem(onNavigate, accessRequests) }
        item {
            // The active count is worked out here, for example two ACTIVE projects out of three
            // gives 2. The object ClientsAndProjectsItem returns is invoked inside this item.
            with(ClientsAndProjectsItem(onNavigate, projects.count { it.status == ProjectStatus.ACTIVE }, clients)) { invoke() }
        }
        item {
            // Only AWAITING quotes are counted, so ACCEPTED, DECLINED and PAID ones add nothing.
            // The first argument is the number of files pending approval.
            with(PendingFilesAndQuotesItem(pendingFiles.size, onNavigate, quotes.count { it.status == QuoteStatus.AWAITING })) { invoke() }
        }
        // ── Pinned projects (home tab) ──
        val pinned = projects.filter { it.pinned }
        // Both conditions must hold: with no callback, or with no pinned project, neither the
        // header nor the rows are emitted.
        if (onViewAsClientByProject != null && pinned.isNotEmpty()) {
            item { Text("Pinned projects", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            // Keyed by project id, so a pinned project keeps its row state when the list changes
            // order.
            items(pinned, key = { it.id }) { project ->
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.PushPin, null, tint = orange, modifier = Modifier.size(16.dp))
                        Column(Modifier.weight(1f).padding(start = 8.dp)) {
                            Text(project.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // progress is printed as given with a percent sign, for example 40
                            // shows as "clientName · 40%".
                            Text("${project.clientName} · ${project.progress}%", color = inkDim, fontSize = 12.sp)
                        }
                        TextButton(onClick = { onViewAsClientByProject(project) }) { Text("View as client", color = orange) }
                    }
                }
            }
        }
        // ── Recent files ──
        item { Text("Recent files", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        item {
            // With no files, an empty state takes the place of the whole grid.
            if (recentFiles.isEmpty()) {
                EmptyState(Icons.Default.AttachFile, "No files yet", "Uploaded files will appear here.")
            } else {
                // The grid gets the filter, the scope and each state holder of FileActionState
                // separately. Its result is invoked with this item's scope as receiver.
                AdminHomeTabItemContent(
                    recentFiles, clientIdToName, fileClientFilter, viewModel, scope,
                    actions.downloadingFileId, actions.downloadProgress, actions.downloadError,
                    actions.previewFile, actions.previewUri, actions.pdfFile, actions.pdfLocalFile
                )(this)
            }
        }
    }
    // Placed outside the LazyColumn, so the previews are composed even when the file grid has
    // scrolled out of view.
    FilePreviewDialogs(actions)
}

// ── Stat card ─────────────────────────────────────────────────────────────────

/** A count with its label; [accent] tints it orange, e.g. for files waiting on a client. */
@Composable
internal fun StatCard(
    label: String,
    value: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    onClick: () -> Unit = {},
) {
    // The whole card takes taps. With the default onClick a tap does nothing, but it still gives
    // the usual click feedback.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (accent) orangeContainer else surface,
        border = BorderStroke(1.dp, if (accent) orange.copy(alpha = 0.4f) else border)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                Modifier.size(32.dp).background(orange.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, null, tint = orange, modifier = Modifier.size(18.dp))
            }
            // The accent changes the container, the border and this value together.
            Text(value, color = if (accent) orange else ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, color = inkDim, fontSize = 12.sp)
        }
    }
}

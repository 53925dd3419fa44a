/*
 * Lists the client's projects from the view model's projects flow beneath a header built from the
 * drawer state. When the list is empty, an empty-state card stands in for the projects.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

// ── Projects tab ──────────────────────────────────────────────────────────────

/** The client's projects with status and progress; the admin sees the same list in admin view. */
@Composable
internal fun ProjectsTab(
    viewModel: ClientViewModel,
    drawerState: DrawerState,
    isAdminView: Boolean,
    adminViewModel: AdminViewModel?
) {
    val projects by viewModel.projects.collectAsState()
    // The bottom padding keeps the last card clear of the screen edge.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { ClientTabHeader("Projects", drawerState) }
        // The empty state is one extra item under the header. The items call below then adds
        // nothing, because the same list is empty.
        if (projects.isEmpty()) item { EmptyState(Icons.Default.FolderOpen, "No projects yet", "Your projects with the studio will appear here") }
        // Keying rows by project id lets LazyColumn keep each row's state and position when
        // projects are added, removed or reordered. LazyColumn requires these keys to be unique.
        items(projects, key = { it.id }) { project ->
            Box(Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) { ProjectItem(project) }
        }
    }
}

/*
 * Shows the client's dashboard by collecting several state flows from ClientViewModel and deriving
 * counts and two review task lists from them on each recomposition. It lays these out as one
 * scrolling list in which most sections appear only when their data is non-empty. Approving a task
 * runs through local state: tapping a task stores it in approveTaskTarget, which opens a dialog,
 * and confirming calls updateTaskStatus with DONE and then clears the target. Navigation goes
 * through string routes passed to onNavigate by the helper composables, and AuthViewModel is only
 * handed on to the top bar actions.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * TopAppBar is an experimental Material3 API, so the screen must opt in before it can call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientDashboardScreen(
    viewModel: ClientViewModel,
    authViewModel: AuthViewModel,
    onNavigate: (String) -> Unit
) {
    // Each collectAsState subscription recomposes the screen on a new emission, which also
    // recomputes the counts and lists derived below.
    val user by viewModel.currentUser.collectAsState()
    val projects by viewModel.projects.collectAsState()
    val pendingApprovals by viewModel.pendingApprovals.collectAsState()
    val approvedFiles by viewModel.approvedFiles.collectAsState()
    val quotes by viewModel.quotes.collectAsState()
    val workflowTasks by viewModel.workflowTasks.collectAsState()

    // Derive stats locally from loaded data
    val activeProjects = projects.count { it.status == ProjectStatus.ACTIVE }
    // These counts are not remembered, so they are recounted on every recomposition; the stats row
    // and quick actions both reuse them.
    val awaitingQuotes = quotes.count { it.status == QuoteStatus.AWAITING }

    // Only REVIEW tasks are split, by an exact, case-sensitive match on waitingOn. For example,
    // REVIEW tasks waiting on "client", "team" and "Client" give one pending approval and two in
    // review. Each REVIEW task lands in exactly one of the two lists, and tasks with any other
    // status appear in neither.
    val tasksPendingApproval = workflowTasks.filter {
        it.status == TaskStatus.REVIEW && it.waitingOn == "client"
    }
    val tasksInReview = workflowTasks.filter {
        it.status == TaskStatus.REVIEW && it.waitingOn != "client"
    }
    // A null value means no dialog is shown; remember keeps the selected task across
    // recompositions but not across recreation of the composition.
    var approveTaskTarget by remember { mutableStateOf<ProjectTask?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                actions = {
                    ClientDashboardTopBarActions(authViewModel)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pageBg)
            )
        },
        containerColor = pageBg
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The user header is always the first row, whatever data has loaded.
            item {
                UserHeader(user)
            }

            // Pending Approvals Alert
            if (pendingApprovals.isNotEmpty()) {
                item {
                    // The pending approvals banner gets the full list, so it can show or act on
                    // every entry.
                    PendingApprovalsHeader(onNavigate, pendingApprovals)
                }
            }

            // Tasks waiting for client approval
            if (tasksPendingApproval.isNotEmpty()) {
                item {
                    Text("Tasks Awaiting Approval", color = ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Text("Approve tasks your team marked done.", color = inkMute, fontSize = 12.sp)
                }
                // Items are unkeyed, so rows are tracked by position; a row's click captures its
                // own task as the dialog target.
                items(tasksPendingApproval) { task ->
                    PendingApprovalTaskItem(task) { approveTaskTarget = task }
                }
            }

            // Tasks in review (waiting on team)
            if (tasksInReview.isNotEmpty()) {
                item {
                    Text("In Review", color = ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Text("Tasks your team is reviewing.", color = inkMute, fontSize = 12.sp)
                }
                // In-review rows take no click handler, so the client cannot change these tasks
                // from this screen.
                items(tasksInReview) { task ->
                    TaskInReviewItem(task)
                }
            }

            // Stats
            item {
                // Stats render even when every count is zero.
                StatsRow(activeProjects, onNavigate, awaitingQuotes)
            }

            // Quick Actions
            item {
                Text("Quick actions", color = ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            }
            item {
                // Quick actions reuse the same derived counts as the stats row, so the two always
                // agree.
                QuickActions(activeProjects, onNavigate, awaitingQuotes, pendingApprovals)
            }

            // Recent Approved Files
            if (approvedFiles.isNotEmpty()) {
                item {
                    ApprovedFilesHeader(onNavigate)
                }
                // At most the first five approved files are shown, in the order the view model
                // supplies them, or fewer when the list is shorter.
                items(approvedFiles.take(5)) { file ->
                    ApprovedFileItem(file)
                }
            }

            // Projects preview
            if (projects.isNotEmpty()) {
                item {
                    Text("My projects", color = ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                }
                // Only the first three projects are previewed; activeProjects above still counts
                // the whole list.
                items(projects.take(3)) { project ->
                    ProjectItem(project)
                }
            }
        }
    }

    // Approve task dialog
    approveTaskTarget?.let { task ->
        AlertDialog(
            onDismissRequest = { approveTaskTarget = null },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.updateTaskStatus(task.id, TaskStatus.DONE, title = task.title)
                        approveTaskTarget = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = androidx.compose.ui.graphics.Color.Black)
                ) { Text("Mark Done") }
            },
            dismissButton = {
                TextButton(onClick = { approveTaskTarget = null }) { Text("Cancel") }
            },
            title = { Text(task.title, color = ink, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Description and project lines are omitted when their strings are empty, so
                    // the dialog shrinks to its title and closing hint.
                    if (task.description.isNotEmpty()) Text(task.description, color = inkDim, fontSize = 13.sp)
                    if (task.projectTitle.isNotEmpty()) Text("Project: ${task.projectTitle}", color = inkMute, fontSize = 12.sp)
                    // The dialog closes as soon as Mark Done is tapped, without waiting for
                    // updateTaskStatus to finish.
                    Text("Mark this task as done to confirm completion.", color = inkMute, fontSize = 12.sp)
                }
            },
            containerColor = surface
        )
    }
}

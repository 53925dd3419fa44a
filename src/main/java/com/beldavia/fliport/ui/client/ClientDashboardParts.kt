/*
 * Provides building blocks for the client dashboard that the portal tabs reuse. Cards and rows
 * report taps through an onNavigate callback with a Routes constant, so the caller decides how to
 * navigate. The LazyItemScope and RowScope wrappers call a function that returns a scoped content
 * block and run that block at once on their receiver. Values they pass on are wrapped with
 * rememberUpdatedState, so the block reads the latest value through a State. The remaining cards
 * render project, task and file models, with click callbacks as their only interaction.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AuthViewModel

// ── Client dashboard parts (also used by the portal tabs) ─────────────────────

@Composable
internal fun LazyItemScope.UserHeader(user: AppUser?) = ClientDashboardUserHeader(rememberUpdatedState(user))(this)

/**
 * The returned block runs with this scope as receiver. pendingApprovals goes through
 * rememberUpdatedState, so the block reads the current list through a State rather than a fixed
 * copy.
 */
@Composable
internal fun LazyItemScope.PendingApprovalsHeader(onNavigate: (String) -> Unit, pendingApprovals: List<FileItem>) =
    ClientDashboardScreenItem(onNavigate, rememberUpdatedState(pendingApprovals))(this)

/**
 * Same pattern for the top bar actions: the AuthViewModel is passed as is, and the returned block
 * runs in this RowScope.
 */
@Composable
internal fun RowScope.ClientDashboardTopBarActions(authViewModel: AuthViewModel) = ClientDashboardTopBarAction(authViewModel)(this)

/** A task waiting on the client; a tap opens its dialog. */
@Composable
internal fun PendingApprovalTaskItem(task: ProjectTask, onClick: () -> Unit) {
    // A clickable card in the accent container colour; the task's text comes from TaskCardContent.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = orangeContainer)) { TaskCardContent(task) }
}

/** A task the studio is reviewing. */
@Composable
internal fun TaskInReviewItem(task: ProjectTask) {
    // Not clickable, unlike a pending task, so a task in review opens no dialog.
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F2FC))) { InReviewTaskCardContent(task) }
}

@Composable
internal fun StatsRow(activeProjects: Int, onNavigate: (String) -> Unit, awaitingQuotes: Int) {
    // Two equal-width cards, each opening its own list route: projects or quotes.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        StatCard("Active projects", activeProjects, Modifier.weight(1f)) { onNavigate(Routes.CLIENT_PROJECTS) }
        StatCard("Quotes awaiting", awaitingQuotes, Modifier.weight(1f)) { onNavigate(Routes.CLIENT_QUOTES) }
    }
}

@Composable
private fun StatCard(label: String, value: Int, modifier: Modifier, onClick: () -> Unit) {
    // Shows the count large with the label beneath it; a count of zero is still shown as 0.
    Card(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surface)) {
        Column(Modifier.padding(14.dp)) {
            Text("$value", color = ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(label, color = inkMute, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun QuickActions(activeProjects: Int, onNavigate: (String) -> Unit, awaitingQuotes: Int, pendingApprovals: List<FileItem>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The counts come from the caller, except the Files count, which is the size of
        // pendingApprovals; the chat action shows no count.
        QuickAction("Projects ($activeProjects active)") { onNavigate(Routes.CLIENT_PROJECTS) }
        QuickAction("Files (${pendingApprovals.size} to review)") { onNavigate(Routes.CLIENT_FILES) }
        QuickAction("Quotes ($awaitingQuotes awaiting)") { onNavigate(Routes.CLIENT_QUOTES) }
        QuickAction("Message the studio") { onNavigate(Routes.CLIENT_CHAT) }
    }
}

@Composable
private fun QuickAction(label: String, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = surface)) {
        Text(label, Modifier.padding(14.dp), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun ApprovedFilesHeader(onNavigate: (String) -> Unit) {
    // The title takes the spare width, so the "See all" link stays at the end of the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Approved files", Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        TextButton(onClick = { onNavigate(Routes.CLIENT_FILES) }) { Text("See all →", color = orange, fontSize = 12.sp) }
    }
}

@Composable
internal fun ApprovedFileItem(file: FileItem) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = surface)) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.CheckCircle, null, tint = success)
            Column(Modifier.weight(1f)) {
                // The file name is cut to one line, and the project line is left out when the file
                // has no project title.
                Text(file.name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (file.projectTitle.isNotEmpty()) Text(file.projectTitle, color = inkMute, fontSize = 12.sp)
            }
        }
    }
}

/** A project with its status and progress. */
@Composable
internal fun ProjectItem(project: Project) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(project.title, Modifier.weight(1f), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The label is the enum name with underscores turned into spaces, so ON_HOLD shows
                // as "ON HOLD". The when is used as a value with no else branch, so it must cover
                // every ProjectStatus, and a new status will not compile until it is given a tone.
                StatusChip(project.status.name.replace('_', ' '), when (project.status) {
                    ProjectStatus.ACTIVE -> ChipTone.ACCENT
                    ProjectStatus.ON_HOLD -> ChipTone.WARNING
                    ProjectStatus.REVIEW -> ChipTone.NEUTRAL
                    ProjectStatus.COMPLETED -> ChipTone.SUCCESS
                })
            }
            if (project.description.isNotEmpty()) Text(project.description, color = inkDim, fontSize = 12.sp, maxLines = 2)
            // progress is a percentage; dividing by 100f gives the 0..1 fraction the indicator
            // expects, so 45 becomes 0.45.
            LinearProgressIndicator(progress = { project.progress / 100f }, Modifier.fillMaxWidth(), color = orange, trackColor = border)
            // trimEnd drops the separator when dueLabel is empty, so "45% · " becomes "45%". A due
            // label that itself ends in spaces or dots loses them too.
            Text("${project.progress}% · ${project.dueLabel}".trimEnd(' ', '·'), color = inkMute, fontSize = 11.sp)
        }
    }
}

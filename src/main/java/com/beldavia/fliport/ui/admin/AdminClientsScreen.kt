/*
 * Renders the admin view of clients as two tabs: active clients and pending access requests. Both
 * lists are collected from AdminViewModel flows, so the tab labels and cards recompose whenever
 * the view model emits. Each ClientCard gets plain callbacks. AdminClientsScreen wires those
 * callbacks to AdminViewModel for status changes and request decisions, and to AuthViewModel for
 * password resets and account deletion. ClientCard keeps its own reset and delete confirmation
 * dialogs. AdminClientsScreen owns only the approval dialog, whose open state is the request being
 * approved.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.InitialsAvatar
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel

/**
 * Screen entry point. Chat and view-as-client navigation are handed back to the caller through
 * onOpenChat and onViewAsClient. The other actions go straight to the two view models.
 */
@Composable
fun AdminClientsScreen(
    viewModel: AdminViewModel,
    authViewModel: AuthViewModel,
    onBack: (() -> Unit)?,
    onOpenChat: (userId: String, name: String) -> Unit,
    onViewAsClient: (userId: String, name: String) -> Unit = { _, _ -> }
) {
    // Both lists are read as Compose state, so any new emission recomposes the tab counts and the
    // visible list together.
    val clients by viewModel.clients.collectAsState()
    val requests by viewModel.accessRequests.collectAsState()
    // Holds the request being approved, or null when no approval dialog is shown; the dialog below
    // renders only while this is non-null.
    var approveDialog by remember { mutableStateOf<AccessRequest?>(null) }
    // Text typed into the approval dialog; it is cleared each time a request's Approve button
    // opens the dialog, so an earlier entry never carries over to another request.
    var tempPassword by remember { mutableStateOf("") }
    // Zero selects the active clients tab and any other value selects requests. Plain remember
    // keeps it only while this composable stays in composition.
    var selectedTab by remember { mutableIntStateOf(0) }

    Scaffold(
        topBar = { FlipportTopBar("Clients", onBack) },
        containerColor = pageBg
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // The tab labels show the current list sizes. For example, three clients and one
            // request read "Active (3)" and "Requests (1)".
            TabRow(selectedTabIndex = selectedTab, containerColor = surface, contentColor = orange) {
                Tab(
                    selected = selectedTab == 0, onClick = { selectedTab = 0 },
                    text = { Text("Active (${clients.size})") }
                )
                Tab(
                    selected = selectedTab == 1, onClick = { selectedTab = 1 },
                    text = { Text("Requests (${requests.size})") }
                )
            }

            // Only one LazyColumn exists at a time, so switching tabs discards the other list's
            // scroll position.
            if (selectedTab == 0) {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The empty-state row is added on its own; items() below adds nothing for an
                    // empty list, so the message is the only row shown.
                    if (clients.isEmpty()) {
                        item {
                            Text(
                                "No active clients yet.",
                                color = inkMute,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(8.dp)
                            )
                        }
                    }
                    // Keying by client id keeps each card's remembered dialog and checkbox state
                    // attached to its client when the list reorders or changes. LazyColumn rejects
                    // duplicate keys, so ids must be unique within the list.
                    items(clients, key = { it.id }) { client ->
                        ClientCard(
                            client = client,
                            onChat = { onOpenChat(client.id, client.name) },
                            onSuspend = { viewModel.setUserStatus(client.id, false) },
                            onActivate = { viewModel.setUserStatus(client.id, true) },
                            onViewAsClient = { onViewAsClient(client.id, client.name) },
                            onResetPassword = { authViewModel.adminResetClientPassword(client.email) },
                            onDelete = { deleteFiles ->
                                authViewModel.deleteAuthUser(
                                    uid = client.id,
                                    deleteFilesAndLinks = deleteFiles
                                ) { }
                            }
                        )
                    }
                }
            } else {
                // Request list: same padding and spacing as the client list, so switching tabs
                // does not shift the layout.
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Same empty-state pattern as the client tab: the message is the only row when
                    // there are no requests.
                    if (requests.isEmpty()) {
                        item {
                            Text(
                                "No access requests.",
                                color = inkMute,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(8.dp)
                            )
                        }
                    }
                    // No key is given, so rows are tracked by position. This is enough because
                    // AccessRequestCard holds no remembered state.
                    items(requests) { request ->
                        AccessRequestCard(
                            request = request,
                            onApprove = { approveDialog = request; tempPassword = "" },
                            onReject = { viewModel.rejectAccessRequest(request.id) }
                        )
                    }
                }
            }
        }
    }

    // The approval dialog is drawn outside the Scaffold. AlertDialog opens in its own window, so
    // where it sits in this function does not affect layout.
    approveDialog?.let { request ->
        AlertDialog(
            onDismissRequest = { approveDialog = null },
            confirmButton = {
                OrangeButton("Approve", onClick = {
                    if (tempPassword.length >= 6) {
                        // Runs only when the password has at least six characters. A shorter
                        // entry, for example "abc12", makes Approve do nothing and leaves the
                        // dialog open with no message shown.
                        viewModel.approveAccessRequest(request, tempPassword)
                        // The dialog closes only after approval is requested; Cancel and dismissal
                        // close it without calling the view model.
                        approveDialog = null
                    }
                })
            },
            dismissButton = {
                TextButton(onClick = { approveDialog = null }) { Text("Cancel") }
            },
            title = { Text("Approve ${request.name}", color = ink, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Set a temporary password for this client.",
                        color = inkDim,
                        fontSize = 13.sp
                    )
                    // Every keystroke is written back to tempPassword, which the Approve check
                    // reads at click time.
                    FlipportTextField(
                        value = tempPassword,
                        onValueChange = { tempPassword = it },
                        label = "Temporary password"
                    )
                    Text(
                        "Share this password with the client. They can update it after logging in.",
                        color = inkMute,
                        fontSize = 11.sp
                    )
                }
            },
            containerColor = surface
        )
    }
}

/**
 * Card for one client with its account actions. The reset and delete actions each go through a
 * local confirmation dialog before the callback fires. Passing null for onDelete removes both the
 * delete button and its dialog.
 */
@Composable
fun ClientCard(
    client: AppUser,
    onChat: () -> Unit,
    onSuspend: () -> Unit,
    onActivate: () -> Unit,
    onViewAsClient: () -> Unit = {},
    onResetPassword: () -> Unit = {},
    onDelete: ((deleteFiles: Boolean) -> Unit)? = null
) {
    // Each flag controls one dialog; they are independent, so both could in principle be set at
    // once.
    var showResetConfirm by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // The "also delete related data" choice. It is reset to false every time the delete dialog is
    // opened.
    var deleteFiles by remember { mutableStateOf(false) }

    SectionCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Falls back to the first two characters of the name when initials are empty. "Bo
            // Smith" gives "Bo", and an empty name gives an empty string.
            InitialsAvatar(client.initials.ifEmpty { client.name.take(2) }, size = 44)
            Column(Modifier.weight(1f)) {
                Text(client.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(client.email, color = inkDim, fontSize = 12.sp)
                if (client.company.isNotEmpty()) {
                    Text(client.company, color = inkMute, fontSize = 11.sp)
                }
            }
            // The chip text is the enum constant's name as written, such as "SUSPENDED", and the
            // when covers all three statuses shown for the tone.
            StatusChip(
                client.status.name,
                when (client.status) {
                    UserStatus.ACTIVE -> ChipTone.SUCCESS
                    UserStatus.SUSPENDED -> ChipTone.ERROR
                    UserStatus.PENDING -> ChipTone.WARNING
                }
            )
        }
        Spacer(Modifier.height(12.dp))

        // Row 1: Message + View as Client
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The two buttons in this row share the width equally through weight(1f).
            OutlinedButton(
                onClick = onChat,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = orange),
                border = BorderStroke(1.dp, orange.copy(alpha = 0.5f))
            ) {
                Text("Message")
            }
            OutlinedButton(
                onClick = onViewAsClient,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = orange),
                border = BorderStroke(1.dp, orange.copy(alpha = 0.5f))
            ) {
                Text("View as Client")
            }
        }

        Spacer(Modifier.height(6.dp))

        // Row 2: Suspend/Activate + Reset Password
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only ACTIVE clients get Suspend. SUSPENDED and PENDING clients both get Activate,
            // which sets the status to active.
            if (client.status == UserStatus.ACTIVE) {
                OutlinedButton(
                    onClick = onSuspend,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = error),
                    border = BorderStroke(1.dp, error.copy(alpha = 0.4f))
                ) {
                    Text("Suspend")
                }
            } else {
                OutlinedButton(
                    onClick = onActivate,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = success),
                    border = BorderStroke(1.dp, success.copy(alpha = 0.4f))
                ) {
                    Text("Activate")
                }
            }
            // The button only opens the confirmation; onResetPassword is not called until the
            // dialog's confirm button is pressed.
            OutlinedButton(
                onClick = { showResetConfirm = true },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = inkDim),
                border = BorderStroke(1.dp, com.beldavia.fliport.ui.theme.border)
            ) {
                Text("Reset Password")
            }
        }

        // Row 3: Delete (full width, destructive)
        if (onDelete != null) {
            Spacer(Modifier.height(6.dp))
            // Opening the dialog also clears deleteFiles, so a box ticked during an earlier
            // cancelled attempt starts unticked again.
            OutlinedButton(
                onClick = { showDeleteConfirm = true; deleteFiles = false },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = error),
                border = BorderStroke(1.dp, error.copy(alpha = 0.5f))
            ) {
                Text("Delete Client")
            }
        }
    }

    // Reset confirmation: confirming calls onResetPassword and then hides the dialog, while Cancel
    // or dismissal only hides it.
    if (showResetConfirm) {
        AlertDialog(
            onDismissRequest = { showResetConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        onResetPassword()
                        showResetConfirm = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = orange,
                        contentColor = Color.Black
                    )
                ) { Text("Send Reset Email") }
            },
            dismissButton = {
                TextButton(onClick = { showResetConfirm = false }) { Text("Cancel") }
            },
            title = { Text("Reset Password") },
            text = {
                Text(
                    "A password reset email will be sent to ${client.email}. " +
                            "The client can use it to set a new password.",
                    color = inkDim,
                    fontSize = 13.sp
                )
            },
            containerColor = surface
        )
    }

    // Checking onDelete again here smart-casts it to non-null, since it is a read-only parameter,
    // which lets the confirm button call it directly.
    if (showDeleteConfirm && onDelete != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        onDelete(deleteFiles)
                        showDeleteConfirm = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = error,
                        contentColor = Color.White
                    )
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") }
            },
            icon = { Icon(Icons.Default.Delete, contentDescription = null, tint = error) },
            title = {
                Text(
                    "Delete ${client.name}?",
                    color = ink,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "This will permanently remove ${client.name}'s account. This cannot be undone.",
                        color = inkDim,
                        fontSize = 13.sp
                    )
                    // The whole row is clickable, so tapping the label text toggles deleteFiles
                    // just as the checkbox does.
                    Row(
                        modifier = Modifier
                            .clickable { deleteFiles = !deleteFiles }
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox writes its new value straight into deleteFiles, the same
                        // state the confirm button passes to onDelete.
                        Checkbox(
                            checked = deleteFiles,
                            onCheckedChange = { deleteFiles = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = error,
                                uncheckedColor = inkMute
                            )
                        )
                        Column {
                            Text(
                                "Also delete all related data",
                                color = ink,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                "Files, projects, tasks, quotes & messages",
                                color = inkMute,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            },
            containerColor = surface
        )
    }
}

/**
 * Card for one pending access request. It holds no state of its own; Approve and Reject are passed
 * in by the caller.
 */
@Composable
fun AccessRequestCard(
    request: AccessRequest,
    onApprove: () -> Unit,
    onReject: () -> Unit
) {
    SectionCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Requests have no stored initials here, so the avatar always uses the first two
            // characters of the name.
            InitialsAvatar(request.name.take(2), size = 44)
            Column(Modifier.weight(1f)) {
                Text(request.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(request.email, color = inkDim, fontSize = 12.sp)
                if (request.company.isNotEmpty()) {
                    Text(request.company, color = inkMute, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Approve only calls onApprove. On the screen above, that opens the password dialog
            // rather than approving immediately.
            OrangeButton("Approve", onClick = onApprove, modifier = Modifier.weight(1f))
            // Reject calls onReject directly, with no confirmation step. On the screen above, that
            // goes straight to rejectAccessRequest.
            OutlinedButton(
                onClick = onReject,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = error),
                border = BorderStroke(1.dp, error.copy(alpha = 0.4f))
            ) {
                Text("Reject")
            }
        }
    }
}

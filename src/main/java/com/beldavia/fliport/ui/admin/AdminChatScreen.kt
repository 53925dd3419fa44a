/*
 * Shows one admin–client conversation and its composer. Messages come from a flow that the view
 * model gives for the client id. The collected list drives the LazyColumn and an effect that marks
 * the thread read and scrolls to the newest message whenever the count changes. The bottom bar
 * sends trimmed text through the view model, signed with the admin username from settings, or it
 * launches the system content picker. A picked file is named, typed with uriMimeType and handed to
 * the view model as a file message. The bar also shows a progress area while the upload state is
 * Uploading, and the error text when it is Error.
 */
package com.beldavia.fliport.ui.admin

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.displayName
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.UploadState

/**
 * The admin's chat with one client: text, files picked with the system picker (uploaded to the
 * client's Drive folder), and file messages that [onHighlightFile] shows in Files by Drive id.
 */
@Composable
fun AdminChatScreen(
    vm: AdminViewModel,
    clientId: String,
    clientName: String,
    onBack: () -> Unit,
    onHighlightFile: (driveFileId: String) -> Unit,
) {
    val context = LocalContext.current
    // remember keyed on clientId keeps the same flow across recompositions, so its collection is
    // not restarted on every frame. Opening another client builds a new flow. Until that flow
    // first emits, the list is empty.
    val messages by remember(clientId) { vm.observeThread(clientId) }.collectAsState(emptyList())
    val settings by vm.adminSettings.collectAsState()
    // Kept as a State object rather than read by delegation, because UploadProgressContent takes
    // the State itself and the bottom bar reads .value in two places.
    val uploadState = vm.uploadState.collectAsState()
    // Holds the display name of the last picked file for the progress area. It is set just before
    // the upload is requested and is not cleared when the upload ends.
    val uploadName = remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // GetContent hands back null when the picker is cancelled, and then nothing is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val name = displayName(context, uri)
            uploadName.value = name
            // For example, a picked "plan.PDF" with no type from the resolver is lowercased to the
            // extension "pdf" and sent as application/pdf.
            vm.sendFileMessageToClient(clientId, clientName, uri, name, uriMimeType(context, uri, name))
        }
    }

    // Every new message while the chat is open counts as read.
    LaunchedEffect(clientId, messages.size) {
        // Also runs once on opening, even with zero messages, so the thread is marked before any
        // scroll. When the count changes while a scroll is still animating, the old effect is
        // cancelled and a new one starts.
        vm.markThreadRead(clientId)
        // Scrolls to the last index, for example index 4 for five messages. The guard skips an
        // empty list, where size - 1 would be -1.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Scaffold(
        topBar = { FlipportTopBar(clientName, onBack) },
        containerColor = pageBg,
        bottomBar = {
            Surface(color = surface) {
                Column(Modifier.padding(8.dp)) {
                    // The progress area is shown only while the state is Uploading. The value
                    // UploadProgressContent returns is invoked with this AnimatedVisibility scope
                    // as its receiver.
                    AnimatedVisibility(visible = uploadState.value is UploadState.Uploading) {
                        UploadProgressContent(uploadState, uploadName)(this)
                    }
                    (uploadState.value as? UploadState.Error)?.let { Text(it.message, color = com.beldavia.fliport.ui.theme.error, fontSize = 12.sp) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { picker.launch("*/*") }) { Icon(Icons.Default.AttachFile, "Attach file", tint = orange) }
                        // The field takes the width left between the two buttons and may wrap over
                        // several lines.
                        FlipportTextField(text, { text = it }, "Message", Modifier.weight(1f), singleLine = false)
                        // Enabled only for non-blank text. The field is cleared right after the
                        // send call returns.
                        IconButton(
                            onClick = {
                                vm.sendMessageToClient(clientId, text.trim(), settings.adminUsername)
                                text = ""
                            },
                            enabled = text.isNotBlank()
                        ) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = if (text.isNotBlank()) orange else inkMute) }
                    }
                }
            }
        }
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are keyed by message id, so ids must be unique within a thread, because
            // LazyColumn rejects duplicate keys.
            items(messages, key = { it.id }) { m -> MessageBubble(m, onHighlightFile) }
        }
    }
}

@Composable
private fun MessageBubble(message: Message, onHighlightFile: (String) -> Unit) {
    // Only the literal sender id "admin" counts as the admin's own message. Those go to the right
    // in the orange container, and all others go to the left with the sender's name above them.
    val mine = message.senderId == "admin"
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // The bubble is clickable only when fileId is non-empty, and a tap passes that Drive id to
        // onHighlightFile.
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .background(if (mine) orangeContainer else surface, RoundedCornerShape(14.dp))
                .then(if (message.fileId.isNotEmpty()) Modifier.clickable { onHighlightFile(message.fileId) } else Modifier)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            if (!mine) Text(message.senderName, color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            if (message.fileId.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.Default.AttachFile, null, tint = orange, modifier = Modifier.size(16.dp))
                    // Falls back to the message text when the file name is empty.
                    Text(message.fileName.ifEmpty { message.text }, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                Text(message.text, color = ink, fontSize = 14.sp)
            }
        }
    }
}

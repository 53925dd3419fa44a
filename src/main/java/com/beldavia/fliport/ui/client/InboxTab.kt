/*
 * Shows the chat between the signed-in client and the studio as a scrolling list of bubbles above
 * a compose bar. InboxTab collects the view model's messages and current user, and flags a message
 * as the user's own when its senderId equals the user's id. It then hands each message to
 * MessageBubble, which aligns and colours the message. When a message carries a file, the bubble
 * offers a link that passes its fileId back through onNavigateToFile. The draft text lives only in
 * this composable's remembered state and is cleared after each send.
 */
package com.beldavia.fliport.ui.client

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
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.ClientViewModel

// ── Inbox tab ─────────────────────────────────────────────────────────────────

/** The chat with the studio; a message's file opens through [onNavigateToFile]. */
@Composable
internal fun InboxTab(viewModel: ClientViewModel, onClose: () -> Unit, onNavigateToFile: (String) -> Unit) {
    // Both flows are read as Compose state, so a new message list or a change of user recomposes
    // the whole tab.
    val messages by viewModel.messages.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    // The draft survives recomposition through remember, but it is not rememberSaveable, so a
    // configuration change or process restart drops it.
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keeps the newest message in view as messages arrive.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }

    Column(Modifier.fillMaxSize()) {
        FlipportTopBar("Messages", onBack = onClose)
        // weight(1f) gives the list whatever height the top bar and the compose row leave, which
        // keeps the input pinned to the bottom.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Ownership comes only from comparing senderId with the current user's id. While no
            // user is loaded, that comparison is made against null.
            items(messages) { message ->
                MessageBubble(message, mine = message.senderId == user?.id, onNavigateToFile)
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // maxLines = 4 lets a long draft grow to four visible lines before it scrolls inside
            // the field.
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Message the studio") },
                shape = RoundedCornerShape(20.dp), maxLines = 4)
            // The draft is trimmed before sending, so "  hi " goes out as "hi". The button stays
            // disabled while the draft is empty or only whitespace. The field is cleared right
            // after the call returns.
            IconButton(onClick = { viewModel.sendMessage(text.trim()); text = "" }, enabled = text.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = orange)
            }
        }
    }
}

/**
 * Own messages sit right on orangeContainer. Others sit left on surface, with the sender's name on
 * top. The outer full-width Box does the alignment, and widthIn caps the bubble itself at 280dp.
 * Text and file link each appear only when their field is non-empty, so a file-only message shows
 * just the link.
 */
@Composable
private fun MessageBubble(message: Message, mine: Boolean, onNavigateToFile: (String) -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 280.dp).background(if (mine) orangeContainer else surface, RoundedCornerShape(14.dp)).padding(10.dp)
        ) {
            if (!mine) Text(message.senderName, color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            if (message.text.isNotEmpty()) Text(message.text, color = ink, fontSize = 14.sp)
            if (message.fileId.isNotEmpty()) {
                Row(Modifier.clickable { onNavigateToFile(message.fileId) }.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.AttachFile, null, Modifier.size(14.dp), tint = orange)
                    // An attachment with an empty name falls back to the label "File".
                    Text(message.fileName.ifEmpty { "File" }, color = orange, fontSize = 13.sp, textDecoration = TextDecoration.Underline)
                }
            }
        }
    }
}

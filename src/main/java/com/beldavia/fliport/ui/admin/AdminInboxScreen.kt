package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.InitialsAvatar
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.viewmodel.AdminViewModel

/** The admin's chat threads, newest first; a tap opens the chat with that client. */
@Composable
fun AdminInboxScreen(
    vm: AdminViewModel,
    onBack: () -> Unit,
    onOpenChat: (clientId: String, clientName: String) -> Unit,
) {
    Scaffold(topBar = { FlipportTopBar("Inbox", onBack) }, containerColor = pageBg) { padding ->
        Box(Modifier.padding(padding)) { AdminThreadList(vm, onOpenChat) }
    }
}

/**
 * Threads name their client only once the client has written, so a thread the admin started
 * takes the name from the client list.
 */
@Composable
internal fun AdminThreadList(vm: AdminViewModel, onOpenChat: (clientId: String, clientName: String) -> Unit) {
    val threads by vm.threads.collectAsState()
    val clients by vm.clients.collectAsState()
    if (threads.isEmpty()) {
        EmptyState(Icons.Default.Inbox, "No conversations yet", "Messages with clients will appear here.")
        return
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(threads, key = { it.id }) { thread ->
            val name = thread.clientName.ifEmpty { clients.firstOrNull { it.id == thread.clientId }?.name ?: thread.clientId }
            SectionCard(Modifier.clickable { onOpenChat(thread.clientId, name) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    InitialsAvatar(name.take(2), size = 40)
                    Column(Modifier.weight(1f)) {
                        Text(name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(thread.lastMessage, color = inkDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (thread.unreadCount > 0) {
                        Box(Modifier.background(orange, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp)) {
                            Text("${thread.unreadCount}", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders a tappable orange card for a lazy list item that shows how many files await approval and
 * navigates to the client files route when tapped. The class is itself a composable function of
 * LazyItemScope, so an instance can be passed wherever item content is expected. It reads the
 * pending list from the State during composition, so a change to that State recomposes the count.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.orangeLight

/**
 * Holds the navigation callback and the observed pending list; this class neither changes nor
 * replaces either of them.
 */
internal class ClientDashboardScreenItem(
    val onNavigate: (String) -> Unit,
    val pendingApprovals: State<List<FileItem>>,
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The whole card is the click target, and it always sends the fixed route "client_files".
        Card(
            onClick = { onNavigate("client_files") },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = orangeContainer),
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.MarkEmailUnread,
                    contentDescription = null,
                    tint = orange
                )
                // Weight 1f makes the text column take the space left between the two icons, which
                // pushes the chevron to the end.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.weight(1f)
                ) {
                    val listOfPendingApprovals = pendingApprovals.value
                    // The plural is added only when size exceeds 1: a size of 3 gives "3 files
                    // awaiting your approval", and 1 gives "1 file awaiting your approval".
                    Text(
                        "${listOfPendingApprovals.size} " +
                                "file${if (listOfPendingApprovals.size > 1) "s" else ""} awaiting your approval",
                        color = orange,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text("Tap to review", color = orangeLight, fontSize = 12.sp)
                }
                // The null content description leaves this chevron without spoken text.
                Icon(Icons.Default.ChevronRight, null, tint = orange)
            }
        }
    }
}

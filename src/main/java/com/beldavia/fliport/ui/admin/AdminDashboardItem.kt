/*
 * Renders an orange, tappable admin card that reports how many access requests are pending and
 * navigates to the "admin_clients" route when tapped. The count is read from the State's value
 * during composition, so the text updates whenever that State changes. Because clickable is
 * applied before padding, the whole card is the tap target, and the earlier clip rounds the
 * ripple.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.ui.theme.Orange
import com.beldavia.fliport.ui.theme.OrangeContainer
import com.beldavia.fliport.ui.theme.OrangeLight

/**
 * The caller supplies the navigation callback and the observed list; this composable only counts
 * the list and never changes it.
 */
@Composable
fun AdminDashboardItem(onNavigate: (String) -> Unit, accessRequests: State<List<AccessRequest>>) {
    // ── Admin section ─────────────────────────────────────────────────────
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(OrangeContainer)
            .border(1.dp, Orange.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            .clickable { onNavigate("admin_clients") }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 40dp rounded badge with a faint orange fill, with the icon centred inside it.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Orange.copy(alpha = 0.15f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The null content description keeps screen readers on the text, not this decorative
            // icon.
            Icon(Icons.Default.PersonAdd, null, modifier = Modifier.size(20.dp), tint = Orange)
        }
        // A weight of 1f lets the text column take the leftover width, which pushes the chevron to
        // the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            // Only a size above 1 adds "s": 1 gives "1 pending access request" and 3 gives "3
            // pending access requests".
            Text(
                "${accessRequests.value.size} pending access request${if (accessRequests.value.size > 1) "s" else ""}",
                color = Orange,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text("Tap to review and approve", color = OrangeLight, fontSize = 12.sp)
        }
        // A decorative chevron with no description, hinting that the card opens another screen.
        Icon(Icons.Default.ChevronRight, null, tint = Orange)
    }
}

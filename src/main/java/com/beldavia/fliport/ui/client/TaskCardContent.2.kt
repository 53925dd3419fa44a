package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.StatusChip

// Card body for a task that is waiting on the client's review.
@Composable
internal fun ColumnScope.TaskCardContent(task: ProjectTask) {
    Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative; contentDescription is null because the "Awaiting review" text
        // already states the status.
        Icon(imageVector = Icons.Default.HourglassTop, contentDescription = null, tint = Color(0xFF4B9FE8))
        // weight(1f) lets the text column take all width left after the icon and chip, so long
        // titles wrap here instead of pushing the chip off the card.
        Column(Modifier.weight(1f)) {
            Text(task.title, color = Color(0xFF2A7ED0), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // An empty project title is skipped entirely rather than drawn as a blank 12sp line,
            // so the card keeps no gap between title and status text.
            if (task.projectTitle.isNotEmpty()) {
                Text(task.projectTitle, color = Color(0xFF4B9FE8), fontSize = 12.sp)
            }
            Text("Awaiting review", color = Color(0xFF4B9FE8), fontSize = 12.sp)
        }
        StatusChip("Review", ChipTone.ACCENT)
    }
}

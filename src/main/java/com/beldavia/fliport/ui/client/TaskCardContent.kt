/*
 * Renders the inner body of a task card in two variants, each a ColumnScope extension placed
 * inside a caller's Column. Both lay out one padded row with a leading icon, a weighted text
 * column and a trailing element. The plain variant uses orange theme colors and a chevron. The
 * review variant uses fixed blue colors, a fixed status line and a chip.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.TaskAlt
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
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeLight

/**
 * Shows the title, an optional project title and an optional description between a task icon and a
 * chevron. It takes no click handler, so the caller handles any tap.
 */
@Composable
internal fun ColumnScope.TaskCardContent(
    task: ProjectTask,
) {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.TaskAlt,
            contentDescription = null,
            tint = orange
        )
        // weight(1f) gives this column all the width the two icons leave, so long text wraps
        // instead of pushing the chevron out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = task.title,
                color = orange,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // An empty project title adds no line at all, but a title of only spaces still
            // renders.
            if(task.projectTitle.isNotEmpty()) {
                Text(
                    text = task.projectTitle,
                    color = orangeLight,
                    fontSize = 12.sp
                )
            }
            if(task.description.isNotEmpty()) {
                // Capped at two lines, and with the default overflow any extra text is clipped
                // without an ellipsis.
                Text(
                    text = task.description,
                    color = orangeLight,
                    fontSize = 12.sp,
                    maxLines = 2,
                )
            }
        }
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = orange
        )
    }
}

// Card body for a task the studio is reviewing (in review, waiting on the studio).
@Composable
internal fun ColumnScope.InReviewTaskCardContent(task: ProjectTask) {
    Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(imageVector = Icons.Default.HourglassTop, contentDescription = null, tint = Color(0xFF4B9FE8))
        Column(Modifier.weight(1f)) {
            Text(task.title, color = Color(0xFF2A7ED0), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (task.projectTitle.isNotEmpty()) {
                Text(task.projectTitle, color = Color(0xFF4B9FE8), fontSize = 12.sp)
            }
            // Always shown, so this card keeps at least two text lines even when the project title
            // is empty.
            Text("Awaiting review", color = Color(0xFF4B9FE8), fontSize = 12.sp)
        }
        // Takes the chevron's trailing place.
        StatusChip("Review", ChipTone.ACCENT)
    }
}

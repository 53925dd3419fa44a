package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the "Save to Downloads" / "Saved!" button inside FileDetailSheet:
 * an icon and a label that switch once the file has been saved.
 */
@Composable
internal fun RowScope.FileDetailButtonContent(savedToDownloads: MutableState<Boolean>) {
    // The icon has no content description because the label next to it already says the same
    // thing, so screen readers would otherwise announce it twice.
    Icon(
        imageVector = if (savedToDownloads.value) Icons.Default.CheckCircle else Icons.Default.Download,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    // The 6.dp gap sits between the 16.dp icon and the label; both branches read the same state,
    // so icon and label always switch together.
    Spacer(Modifier.width(6.dp))
    Text(if (savedToDownloads.value) "Saved!" else "Save to Downloads")
}

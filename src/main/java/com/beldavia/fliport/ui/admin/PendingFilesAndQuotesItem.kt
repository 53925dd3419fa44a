/*
 * Renders one dashboard list row with two equal-width stat cards, one for pending files and one
 * for open quotes. Each card sends a fixed route string to onNavigate when clicked. The counts are
 * plain Ints captured at construction, so showing new values needs a new instance.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Dashboard list item showing pending files (highlighted when any exist) and open quotes.
internal class PendingFilesAndQuotesItem(
    private val pendingFiles: Int,
    private val onNavigate: (String) -> Unit,
    private val openQuotes: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // accent is true only when the count is positive: 3 pending files turns it on, while 0
            // or a negative value leaves it off.
            StatCard(
                "Pending files",
                pendingFiles.toString(),
                Icons.Filled.AttachFile,
                Modifier.weight(1f),
                accent = pendingFiles > 0,
                onClick = { onNavigate("admin_files") },
            )
            // This card passes no accent argument, so it takes StatCard's default.
            StatCard(
                "Open quotes",
                openQuotes.toString(),
                Icons.Filled.Receipt, Modifier.weight(1f),
                onClick = { onNavigate("admin_quotes") },
            )
        }
    }
}

/*
 * Draws the empty-state placeholder as a lazy list item, taking its text from the selected tab
 * held in a shared MutableIntState.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.beldavia.fliport.ui.components.EmptyState

internal class ClientFilesEmptyStateItem(
    private val selectedTab: MutableIntState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Tab index 0 gets the "no files" text, and any other index, for example 1, gets the
        // "pending approvals" text. Because intValue is read during composition, the item
        // recomposes when the tab changes.
        EmptyState(
            icon = Icons.Default.AttachFile,
            title = if (selectedTab.intValue == 0) "No files yet" else "No pending approvals",
            subtitle = if (selectedTab.intValue == 0) "Files from the studio will appear here" else "Files needing your review will appear here"
        )
    }

}

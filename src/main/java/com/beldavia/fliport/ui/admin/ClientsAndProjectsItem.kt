/*
 * Renders one row of a lazy dashboard list with two stat cards, one for the client count and one
 * for the active project count. Each card hands a fixed route string to onNavigate when clicked.
 * The callback and counts are set at construction, and the invoke extension must be called inside
 * a LazyItemScope.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Group
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.beldavia.fliport.model.AppUser

// Dashboard list item showing the client count and active project count side by side.
internal class ClientsAndProjectsItem(
    private val onNavigate: (String) -> Unit,
    private val activeProjects: Int,
    private val clients: State<List<AppUser>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Both cards use weight(1f), so they split the width left after the 12 dp gap evenly, and
        // Alignment.Top lines them up at the top if their heights differ.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The count comes from clients.value, which is read during composition, so the row
            // recomposes when the list changes. An empty list shows 0.
            StatCard(
                "Clients",
                clients.value.size.toString(),
                Icons.Filled.Group,
                Modifier.weight(1f),
                onClick = { onNavigate("admin_clients") },
            )
            StatCard(
                "Active projects",
                activeProjects.toString(),
                Icons.Filled.Folder,
                Modifier.weight(1f),
                onClick = { onNavigate("admin_projects") },
            )
        }
    }
}

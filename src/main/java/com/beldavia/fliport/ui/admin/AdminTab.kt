/*
 * Defines the admin shell's five navigation tabs, each pairing a display label with a Material
 * icon. Declaration order fixes the entries order and each ordinal: Home, Clients, Projects,
 * Files, Inbox.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.ui.graphics.vector.ImageVector

// ─────────────────────────────────────────────────────────────────────────────
// Admin shell — 5-tab nav (Home · Clients · Projects · Files · Inbox).
// ─────────────────────────────────────────────────────────────────────────────

enum class AdminTab(val label: String, val icon: ImageVector) {
    /**
     * Labels are literal strings, not string resources.
     */
    HOME("Home", Icons.Default.Home),
    CLIENTS("Clients", Icons.Default.Group),
    PROJECTS("Projects", Icons.Default.Folder),
    FILES("Files", Icons.Default.AttachFile),
    INBOX("Inbox", Icons.Default.Inbox),
}

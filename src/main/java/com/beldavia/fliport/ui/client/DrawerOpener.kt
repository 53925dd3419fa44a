package com.beldavia.fliport.ui.client

import androidx.compose.material3.DrawerState

/** Opens the navigation drawer. */
internal suspend fun openDrawer(drawerState: DrawerState) {
    // This suspends until the drawer open animation finishes or the coroutine is cancelled.
    drawerState.open()
}

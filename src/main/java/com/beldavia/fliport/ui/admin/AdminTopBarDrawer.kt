/*
 * Suspends until the given drawer state has finished opening.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}

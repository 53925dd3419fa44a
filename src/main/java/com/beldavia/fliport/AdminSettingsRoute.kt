/*
 * Binds the admin settings screen to navigation, passing the admin and auth view models through
 * unchanged.
 */
package com.beldavia.fliport

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminSettingsScreen

// Admin — Settings
@Composable
fun AdminSettingsRoute(
    adminViewModel: com.beldavia.fliport.viewmodel.AdminViewModel,
    authViewModel: com.beldavia.fliport.viewmodel.AuthViewModel,
    navController: NavHostController
) {
    // Back pops only this entry, returning to whichever destination opened settings.
    AdminSettingsScreen(
        adminViewModel = adminViewModel,
        authViewModel = authViewModel,
        onBack = { navController.popBackStack() }
    )

}

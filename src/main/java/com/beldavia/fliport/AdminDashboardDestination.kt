/*
 * Shows the admin dashboard and passes each route it requests to the navigation controller.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beldavia.fliport.ui.admin.AdminDashboardScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

class AdminDashboardDestination(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Any route string the dashboard emits is passed to navigate unchanged, with no checks
        // made here.
        AdminDashboardScreen(
            viewModel = adminViewModel,
            onNavigate = { route -> navController.navigate(route) }
        )
    }
}

/*
 * Binds the admin services screen to navigation: it gets the shared admin view model, and its back
 * action pops the current destination.
 */
package com.beldavia.fliport

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminServicesScreen

// Admin — Services
@Composable
fun AdminServicesRoute(
    adminViewModel: com.beldavia.fliport.viewmodel.AdminViewModel,
    navController: NavHostController
) {
    AdminServicesScreen(
        viewModel = adminViewModel,
        onBack = { navController.popBackStack() }
    )

}

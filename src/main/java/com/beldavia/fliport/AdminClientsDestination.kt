/*
 * Connects the admin client list screen to navigation and the shared view models. Back pops the
 * stack, and chat opens the admin chat route built from the client's id and name. Viewing as a
 * client switches ClientViewModel into admin view-as mode and loads that client's user data before
 * navigating.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.admin.AdminClientsScreen
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

class AdminClientsDestination(
    private val adminViewModel: AdminViewModel,
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
    private val clientViewModel: ClientViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // In onViewAsClient, the view-as flag is set and loadUser(clientId) is called before
        // navigate. The client view route is then entered with ClientViewModel already in admin
        // mode for that client.
        AdminClientsScreen(
            viewModel = adminViewModel,
            authViewModel = authViewModel,
            onBack = { navController.popBackStack() },
            onOpenChat = { clientId, clientName -> navController.navigate(Routes.adminChat(clientId, clientName)) },
            onViewAsClient = { clientId, clientName ->
                clientViewModel.setAdminViewAsMode(true)
                clientViewModel.loadUser(clientId)
                navController.navigate(Routes.adminClientView(clientId, clientName))
            }
        )
    }
}

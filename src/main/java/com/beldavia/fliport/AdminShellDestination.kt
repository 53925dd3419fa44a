/*
 * Hosts the admin shell and turns its callbacks into navigation. Quotes, services and settings
 * open fixed routes. Client chat and client view build their routes from a client id and name
 * through Routes. Client view first puts ClientViewModel into admin view-as mode and loads the
 * client's user data.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.admin.AdminShell
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

class AdminShellDestination(
    private val adminViewModel: AdminViewModel,
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
    private val clientViewModel: ClientViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Quotes, services and settings navigate to literal route strings, while the client routes
        // come from Routes helpers. onClientView follows the same flag, load and navigate order as
        // the admin client list screen.
        AdminShell(
            adminViewModel = adminViewModel,
            authViewModel = authViewModel,
            onQuotesClick = { navController.navigate("admin_quotes") },
            onServicesClick = { navController.navigate("admin_services") },
            onSettingsClick = { navController.navigate("admin_settings") },
            onClientChat = { clientId, clientName -> navController.navigate(Routes.adminChat(clientId, clientName)) },
            onClientView = { clientId, clientName ->
                clientViewModel.setAdminViewAsMode(true)
                clientViewModel.loadUser(clientId)
                navController.navigate(Routes.adminClientView(clientId, clientName))
            }
        )
    }
}

/*
 * Shows the client portal shell in admin view mode, sharing the client, auth and admin view
 * models. Leaving that view undoes the admin view-as state and returns to the previous screen.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.beldavia.fliport.ui.client.ClientPortalShell
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

class ClientPortalDestination(
    private val clientViewModel: ClientViewModel,
    private val authViewModel: AuthViewModel,
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val clientNameArg = entry.arguments?.getString("clientName") ?: ""

        // isAdminViewMode is always true here. onExitAdminView first clears the admin view
        // project, then turns off view-as mode on ClientViewModel, and only then pops the back
        // stack.
        ClientPortalShell(
            clientViewModel = clientViewModel,
            authViewModel = authViewModel,
            isAdminViewMode = true,
            onExitAdminView = {
                adminViewModel.setAdminViewProject(null)
                clientViewModel.setAdminViewAsMode(false)
                navController.popBackStack()
            },
            adminViewModel = adminViewModel
        )
    }
}

/*
 * Shows the admin inbox and connects its two navigation actions. Back pops the stack, and opening
 * a chat pushes the chat route built from a client id and name.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.ui.admin.AdminInboxScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

class AdminInboxRoute(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        // Routes.adminChat builds the destination from both values. The lambda is remembered per
        // navController, so recomposition does not hand the screen a new callback.
        val onOpenChat = remember(navController) {
            { clientId: String, clientName: String ->
                navController.navigate(Routes.adminChat(clientId, clientName))
            }
        }
        AdminInboxScreen(adminViewModel, onBack = onBack, onOpenChat = onOpenChat)
    }
}

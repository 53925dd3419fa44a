/*
 * Turns a navigation back-stack entry into the admin chat screen. It reads the client id and name
 * from the entry's arguments and gives the screen two remembered callbacks: one pops back, and the
 * other stores a file id in the shared AdminViewModel before popping.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminChatScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

class AdminChatRoute(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val args = entry.arguments
        // If the argument bundle or a key is missing, the value falls back to an empty string, so
        // the screen never receives a null id or name.
        val clientId = args?.getString("clientId") ?: ""
        val clientName = args?.getString("clientName") ?: ""
        val onBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        // Mark the file to highlight, then return to the previous screen
        val onHighlightFile = remember<(String) -> Unit>(adminViewModel, navController) {
            { fileId: String ->
                adminViewModel.setHighlightFileId(fileId)
                navController.popBackStack()
            }
        }
        AdminChatScreen(adminViewModel, clientId, clientName, onBack, onHighlightFile)
    }
}

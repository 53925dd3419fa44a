/*
 * Binds the admin projects screen to a back-stack entry, giving it the shared AdminViewModel and a
 * back callback that pops the navigation stack; the animation scope and entry go unused.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.admin.AdminProjectsScreen
import com.beldavia.fliport.viewmodel.AdminViewModel

class AdminProjectsRoute(
    private val adminViewModel: AdminViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        AdminProjectsScreen(adminViewModel, onBack = onBack)
    }
}

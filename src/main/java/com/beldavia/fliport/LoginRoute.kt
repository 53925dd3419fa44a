/*
 * Turns the login screen's three outcomes into navigation. An admin login and a client login both
 * go to the splash route and remove login from the back stack. The client path first passes that
 * user's uid to ClientViewModel.loadUser. Requesting access pushes the request_access route on
 * top.
 */
package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.auth.LoginScreen
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

class LoginRoute(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
    private val clientViewModel: ClientViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onLogin = remember(navController) {
            {
                // Drop the login screen from the back stack
                navController.navigate("splash") {
                    popUpTo("login") { inclusive = true }
                }
            }
        }
        val onLoginWithUid = remember(clientViewModel, navController) {
            { uid: String ->
                clientViewModel.loadUser(uid)
                navController.navigate("splash") {
                    popUpTo("login") { inclusive = true }
                }
            }
        }
        // Unlike the two login callbacks, this one leaves login on the stack, so going back from
        // request_access returns here.
        val onRequestAccess = remember(navController) {
            { navController.navigate("request_access") }
        }
        LoginScreen(authViewModel, onAdminLoggedIn = onLogin, onClientLoggedIn = onLoginWithUid, onRequestAccess = onRequestAccess)
    }
}

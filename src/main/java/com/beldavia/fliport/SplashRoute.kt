/*
 * Runs the splash screen, then routes by the auth state it reports: admins to the admin shell,
 * clients to the dashboard, anything else to login.
 */
package com.beldavia.fliport

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.splash.SplashScreen

// Splash — auth state check
@Composable
fun SplashRoute(
    adminViewModel: com.beldavia.fliport.viewmodel.AdminViewModel,
    authViewModel: com.beldavia.fliport.viewmodel.AuthViewModel,
    navController: NavHostController
) {
    SplashScreen(
        adminViewModel = adminViewModel,
        authViewModel = authViewModel,
        onComplete = { state ->
            val dest = when (state) {
                is com.beldavia.fliport.viewmodel.AuthState.AdminLoggedIn -> "admin_shell"
                is com.beldavia.fliport.viewmodel.AuthState.ClientLoggedIn -> "client_dashboard"
                else -> "login"
            }
            navController.navigate(dest) {
                // Removing splash from the stack means pressing back from the destination does not
                // show the splash check again.
                popUpTo("splash") { inclusive = true }
            }
        }
    )

}

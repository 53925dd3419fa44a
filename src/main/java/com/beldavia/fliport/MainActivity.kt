package com.beldavia.fliport

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

@Composable
fun FlipportNavHost() {
    val navController = rememberNavController()
    // The three view models are created once here and passed to every destination, so all screens
    // share the same instances and state.
    val authVm: AuthViewModel = viewModel()
    val adminVm: AdminViewModel = viewModel()
    val clientVm: ClientViewModel = viewModel()

    NavHost(
        navController = navController,
        startDestination = "login",
        modifier = Modifier.fillMaxSize().imePadding()
    ) {
        composable("login") {
            LoginScreen(
                onAdminLogin = {
                    navController.navigate("splash") { popUpTo("login") { inclusive = true } }
                },
                onClientLogin = {
                    navController.navigate("client_dashboard") { popUpTo("login") { inclusive = true } }
                },
                onRequestAccess = { navController.navigate("request_access") },
                authVm = authVm, clientVm = clientVm
            )
        }
        composable("splash") {
            SplashScreen(
                adminVm = adminVm, authVm = authVm,
                onLoginSuccess = { role ->
                    if (role == "admin") {
                        // Only the "admin" role navigates; any other role leaves the splash screen
                        // in place.
                        navController.navigate("admin_shell") { popUpTo("splash") { inclusive = true } }
                    }
                },
                onGoToLogin = { navController.navigate("login") { popUpTo("splash") { inclusive = true } } }
            )
        }
        composable("request_access") {
            RequestAccessScreen(
                authVm = authVm,
                onBack = { navController.popBackStack() },
                onSubmitted = { }, clientVm = clientVm
            )
        }

        composable("admin_shell") {
            AdminShell(adminVm = adminVm, onLogout = {
                authVm.logout(); clientVm.reset()
                navController.navigate("login") { popUpTo("admin_shell") { inclusive = true } }
            }, clientVm = clientVm)
        }

        // Both path segments are required strings; a route built without either one will not match
        // this destination.
        composable(
            "admin_client_view/{clientId}/{clientName}",
            arguments = listOf(
                navArgument("clientId") { type = NavType.StringType },
                navArgument("clientName") { type = NavType.StringType }
            )
        ) {
            AdminClientViewScreen(
                clientVm = clientVm,
                authVm = authVm,
                adminVm = adminVm,
                onBack = { navController.popBackStack() }
            )
        }
        composable("admin_dashboard") {
            AdminDashboard(adminVm) {}
        }
        composable("admin_clients") {
            AdminClients(adminVm, authVm, clientVm) {}
        }
        composable("admin_projects") {
            AdminProjects(adminVm) {}
        }
        composable("admin_files") {
            AdminFiles(adminVm) {}
        }
        composable("admin_inbox") {
            AdminInbox(adminVm) {}
        }

        composable(
            "admin_chat/{clientId}/{clientName}",
            arguments = listOf(
                navArgument("clientId") { type = NavType.StringType },
                navArgument("clientName") { type = NavType.StringType }
            )
        ) {
            AdminChatScreen(adminVm) { navController.popBackStack() }
        }
        composable("admin_quotes") {
            AdminQuotesScreen(adminVm) { navController.popBackStack() }
        }
        composable("admin_services") {
            AdminServicesScreen(adminVm) { navController.popBackStack() }
        }
        composable("admin_settings") {
            AdminSettings(adminVm, authVm) { navController.popBackStack() }
        }

        composable("client_dashboard") {
            ClientDashboard(clientVm = clientVm, authVm = authVm, adminVm = adminVm)
        }
    }

    val authState by authVm.state.collectAsState()

    // On sign-out, leave any screen other than login / request access and clear the back stack
    LaunchedEffect(authState) {
        if (authState is AuthState.Idle) {
            // Null before the graph has a current destination; the effect then does nothing and
            // waits for the next auth state.
            val dest = navController.currentDestination?.route
            // Login and request access are reachable while Idle, so navigating there again would
            // push duplicate entries on every state change.
            if (dest != null && dest != "login" && dest != "request_access") {
                // popUpTo(0) pops to the graph root, so every entry is removed and Back from login
                // cannot return to a signed-in screen.
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            }
        }
    }
}

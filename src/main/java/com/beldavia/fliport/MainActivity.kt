package com.beldavia.fliport

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.beldavia.fliport.ui.theme.FlipportTheme
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

/** The app's start: the theme around the navigation host. Asks once for notices on Android 13+. */
class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so the launcher exists before the activity starts; the empty callback
     * means a denial or grant changes nothing here.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle limits the request to a fresh launch, so recreation such as rotation does
        // not ask again, and POST_NOTIFICATIONS is only a runtime permission from API 33, hence
        // the version check.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent { FlipportTheme { FlipportNavHost() } }
    }
}

/**
 * Builds the app's route graph and returns any non-login screen to login when authentication falls
 * back to idle.
 */
@Composable
fun FlipportNavHost() {
    val navController = rememberNavController()
    // Called outside every destination, these viewModel() calls are scoped to the activity, so
    // each route receives the same three instances and shares their state across screens.
    val authVm: AuthViewModel = viewModel()
    val adminVm: AdminViewModel = viewModel()
    val clientVm: ClientViewModel = viewModel()

    NavHost(
        navController = navController,
        startDestination = "login",
        modifier = Modifier.fillMaxSize().imePadding()
    ) {
        // The value LoginRoute returns is invoked with the destination's AnimatedContentScope and
        // NavBackStackEntry, unlike SplashRoute or RequestAccessRoute, which are called directly.
        composable("login") { LoginRoute(authVm, navController, clientVm)(this, it) }
        composable("splash") { SplashRoute(adminVm, authVm, navController) }
        composable("request_access") { RequestAccessRoute(authVm, navController, clientVm) }

        composable("admin_shell") { AdminShellDestination(adminVm, authVm, navController, clientVm)(this, it) }

        // Both arguments travel as path segments, so navigating here means filling them into the
        // route string, e.g. admin_client_view/42/Acme.
        composable(
            "admin_client_view/{clientId}/{clientName}",
            arguments = listOf(
                navArgument("clientId") { type = NavType.StringType },
                navArgument("clientName") { type = NavType.StringType }
            )
        ) { ClientPortalDestination(clientVm, authVm, adminVm, navController)(this, it) }
        composable("admin_dashboard") { AdminDashboardDestination(adminVm, navController)(this, it) }
        composable("admin_clients") { AdminClientsDestination(adminVm, authVm, navController, clientVm)(this, it) }
        composable("admin_projects") { AdminProjectsRoute(adminVm, navController)(this, it) }
        composable("admin_files") { AdminFilesRoute(adminVm, navController)(this, it) }
        composable("admin_inbox") { AdminInboxRoute(adminVm, navController)(this, it) }

        // Same two path arguments as the client view, read by AdminChatRoute from the back stack
        // entry.
        composable(
            "admin_chat/{clientId}/{clientName}",
            arguments = listOf(
                navArgument("clientId") { type = NavType.StringType },
                navArgument("clientName") { type = NavType.StringType }
            )
        ) { AdminChatRoute(adminVm, navController)(this, it) }
        composable("admin_quotes") { AdminQuotesRoute(adminVm, navController)(this, it) }
        composable("admin_services") { AdminServicesRoute(adminVm, navController) }
        composable("admin_settings") { AdminSettingsRoute(adminVm, authVm, navController) }

        composable("client_dashboard") { ClientDashboardRoute(clientVm, authVm, adminVm) }
    }

    // Collected after the NavHost so the effect below sees the controller's current graph.
    val authState by authVm.state.collectAsState()

    // On sign-out, leave any screen other than login / request access and clear the back stack
    LaunchedEffect(authState) {
        // The effect reruns on every change of authState, and only Idle counts as signed out.
        if (authState is AuthState.Idle) {
            // Null before the graph has a current destination, which skips the redirect.
            val dest = navController.currentDestination?.route
            // Staying put on login or request access avoids a pointless navigation and keeps an
            // unauthenticated user on the access request form.
            if (dest != null && dest != "login" && dest != "request_access") {
                // popUpTo(0) with inclusive removes every entry, so pressing back from login
                // cannot reopen an admin or client screen.
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            }
        }
    }
}

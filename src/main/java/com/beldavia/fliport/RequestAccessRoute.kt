/*
 * Shows the access request form; once auth state becomes a logged-in client, it loads that
 * client's user data and restarts navigation from splash.
 */
package com.beldavia.fliport

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.auth.RequestAccessScreen

// Request access screen
@Composable
fun RequestAccessRoute(
    authViewModel: com.beldavia.fliport.viewmodel.AuthViewModel,
    navController: NavHostController,
    clientViewModel: com.beldavia.fliport.viewmodel.ClientViewModel
) {
    RequestAccessScreen(
        authViewModel = authViewModel,
        onBack = { navController.popBackStack() },
        onSuccess = { navController.popBackStack() }
    )

    // Watch for auth state change
    val authState by authViewModel.state.collectAsState()
    // Keyed on authState, so the effect reruns on each state change; other states do nothing here.
    LaunchedEffect(authState) {
        if (authState is com.beldavia.fliport.viewmodel.AuthState.ClientLoggedIn) {
            // The explicit cast is needed because a delegated property cannot be smart-cast after
            // the is check.
            val uid = (authState as com.beldavia.fliport.viewmodel.AuthState.ClientLoggedIn).uid
            clientViewModel.loadUser(uid)
            // popUpTo(0) inclusive clears the whole back stack, so back cannot return to the
            // request form.
            navController.navigate("splash") { popUpTo(0) { inclusive = true } }
        }
    }

}

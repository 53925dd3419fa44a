/*
 * Hosts the client portal shell with the client, auth and admin view models; it takes no
 * navigation controller, so this route starts no navigation itself.
 */
package com.beldavia.fliport

import androidx.compose.runtime.Composable

// Client Portal Shell
@Composable
fun ClientDashboardRoute(
    clientViewModel: com.beldavia.fliport.viewmodel.ClientViewModel,
    authViewModel: com.beldavia.fliport.viewmodel.AuthViewModel,
    adminViewModel: com.beldavia.fliport.viewmodel.AdminViewModel
) {
    com.beldavia.fliport.ui.client.ClientPortalShell(
        clientViewModel = clientViewModel,
        authViewModel = authViewModel,
        adminViewModel = adminViewModel
    )

}

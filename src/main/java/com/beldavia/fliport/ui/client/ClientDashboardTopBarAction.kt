/*
 * Renders a top-bar icon button that logs the user out through the supplied AuthViewModel when
 * tapped.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.material.icons.automirrored.filled.ExitToApp

/**
 * Top-bar logout button lambda.
 */
internal class ClientDashboardTopBarAction(private val authViewModel: com.beldavia.fliport.viewmodel.AuthViewModel) {
    /**
     * The operator form lets callers invoke an instance like a function, passing the enclosing
     * RowScope.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
        // Logout runs only when the button is clicked, never during composition.
        androidx.compose.material3.IconButton(onClick = { authViewModel.logout() },
            content = {
                androidx.compose.material3.Icon(
                    androidx.compose.material.icons.Icons.AutoMirrored.Filled.ExitToApp,
                    contentDescription = "Log out"
                )
            }
        )
    }
}

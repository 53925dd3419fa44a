/*
 * Shows a user header row with an initials avatar beside a greeting and a subtitle, all read from
 * a State holding a nullable AppUser. Because userState.value is read inside the composable, the
 * header recomposes when that state changes.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lazy item lambda — user header with initials, greeting, company/email.
 */
internal class ClientDashboardUserHeader(private val userState: androidx.compose.runtime.State<com.beldavia.fliport.model.AppUser?>) {
    @androidx.compose.runtime.Composable
    operator fun invoke(lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // Shows "?" when the state holds no user or the user has no initials.
            com.beldavia.fliport.ui.components.InitialsAvatar(
                initials = userState.value?.initials ?: "?",
                size = 48
            )
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start
            ) {
                // Greets by the first space-separated token of the name, so "Ada Lovelace" gives
                // "Hello, Ada", while a null user or name leaves "Hello, ".
                androidx.compose.material3.Text(
                    text = "Hello, ${userState.value?.name?.split(" ")?.firstOrNull() ?: ""}",
                    color = com.beldavia.fliport.ui.theme.ink,
                    fontSize = 22.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
                // Falls back to the e-mail only when the company is present but empty
                val subtitle = userState.value?.company?.ifEmpty { userState.value?.email } ?: ""
                // A null user or a null company gives an empty subtitle.
                androidx.compose.material3.Text(text = subtitle, color = com.beldavia.fliport.ui.theme.inkDim, fontSize = 13.sp)
            }
        }
    }
}

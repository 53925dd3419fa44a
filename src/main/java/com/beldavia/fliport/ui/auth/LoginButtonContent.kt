/*
 * Picks the sign-in button's content from the current state: a spinner while loading, otherwise a
 * bold label that depends on which login mode is active.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class LoginButtonContent(
    private val isLoading: Boolean,
    private val isAdminMode: MutableState<Boolean>,
    private val isClientPasswordMode: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() = when {
        isLoading -> CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.Black,
            strokeWidth = 2.dp
        )

        isAdminMode.value -> Text("Sign in as Admin", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // This label appears only when admin mode is off; with neither mode on, the button reads
        // "Continue".
        isClientPasswordMode.value -> Text("Sign In", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        else -> Text("Continue", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

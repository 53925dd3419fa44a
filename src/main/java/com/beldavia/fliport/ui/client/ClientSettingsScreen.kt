/*
 * Lets the user set a new password from a settings screen. Loading, error and success flags come
 * from the auth view model's state flow. The two password fields and their show/hide toggles live
 * in remembered local state, which also decides whether saving is allowed. All of it is bundled
 * through buildParams into SecuritySection inside a white rounded card. Submitting calls
 * setPassword, and a PasswordChanged state empties both fields.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

@Composable
fun ClientSettingsScreen(
    authViewModel: AuthViewModel,
    clientViewModel: ClientViewModel,
    onBack: () -> Unit
) {
    // collectAsState recomposes the screen on each new auth state, and each flag below tests for
    // one AuthState type.
    val state by authViewModel.state.collectAsState()
    val isLoading = state is AuthState.Loading
    // errorMsg stays null unless the state is Error.
    val errorMsg = (state as? AuthState.Error)?.message
    val passwordChanged = state is AuthState.PasswordChanged

    // remember keeps typed text and toggles across recompositions only, not across leaving the
    // screen or configuration changes.
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var showNew by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // A blank confirmation never matches, so saving needs the password typed twice; the mismatch
    // warning itself waits until the confirm field has text.
    val passwordsMatch = confirmPassword.isNotBlank() && newPassword == confirmPassword
    // For example, "abc12" typed twice fails the length rule, while "abc123" twice passes unless a
    // request is loading, which also blocks repeat submits.
    val canSave = newPassword.length >= 6 && passwordsMatch && !isLoading

    // Clear form on success
    LaunchedEffect(passwordChanged) {
        // Keyed on passwordChanged, this runs only when the flag flips, so text typed while the
        // state stays PasswordChanged is kept.
        if (passwordChanged) { newPassword = ""; confirmPassword = "" }
    }

    Scaffold(
        containerColor = pageBg,
        topBar = { FlipportTopBar(title = "Settings", onBack = onBack) }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Security section card
            Text("SECURITY", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = inkMute, letterSpacing = 1.sp)
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White) {
                SecuritySection(buildParams(
                    isLoading = isLoading, error = errorMsg, success = passwordChanged,
                    newPassword = newPassword,
                    confirmPassword = confirmPassword,
                    showNew = showNew, showConfirm = showConfirm, canSave = canSave,
                    mismatch = !passwordsMatch,
                    onNewPasswordChange = { newPassword = it },
                    onConfirmChange = { confirmPassword = it },
                    onToggleNew = { showNew = !showNew },
                    onToggleConfirm = { showConfirm = !showConfirm },
                    onSubmit = { authViewModel.setPassword(newPassword) }
                ))
            }
        }
    }
}

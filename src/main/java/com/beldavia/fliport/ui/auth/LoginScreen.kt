/*
 * Runs a staged sign-in form. It first asks for one identifier, and asks for a password only after
 * the identifier turns out to belong to an admin, or after the view model reports that a client
 * needs a password. Form text and mode flags live in remembered local state, while the view
 * model's auth state is collected as Compose state. A LaunchedEffect turns that state into
 * navigation callbacks or into a switch to password mode. The main button reads the mode flags to
 * choose between a client password login, an admin login, or an async admin-username lookup, and a
 * forgot-password dialog sends reset requests through the same view model.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.R
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.loginDark
import com.beldavia.fliport.ui.theme.loginDark2
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * Draws one of three modes from local flags: the identifier step when both flags are false, admin
 * mode, or client password mode. The logged-in callbacks fire only from the auth-state effect, and
 * onRequestAccess is reachable only from the identifier step.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onAdminLoggedIn: () -> Unit,
    onClientLoggedIn: (uid: String) -> Unit,
    onRequestAccess: () -> Unit,
) {
    // Every emission recomposes the screen, so isLoading, errorMsg and resetSent below are
    // recomputed from the latest state on each pass.
    val authState by viewModel.state.collectAsState()
    // The lookup coroutine started by the Continue button runs in this scope, so it is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()

    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // Set only when the username lookup reports an admin, and cleared by editing the identifier or
    // by the back link.
    var isAdminMode by remember { mutableStateOf(false) }
    // Set only by the auth-state effect on ClientNeedsPassword, and cleared only by the "different
    // email" link.
    var isClientPasswordMode by remember { mutableStateOf(false) }
    // Holds the address from the ClientNeedsPassword state rather than the typed text. The
    // password login and the reset dialog's prefill read this value.
    var clientEmail by remember { mutableStateOf("") }
    // Covers the admin-username lookup, which the view model's auth state does not reflect, so the
    // form stays locked while it runs.
    var checking by remember { mutableStateOf(false) }
    var showForgotPassword by remember { mutableStateOf(false) }
    // Copied from clientEmail when the dialog opens and then edited on its own, so changes in the
    // dialog never alter clientEmail.
    var forgotEmail by remember { mutableStateOf("") }

    // Keyed on authState, so the effect runs again only when the collected state changes. Each
    // distinct logged-in state therefore calls its navigation callback once.
    LaunchedEffect(authState) {
        when (val s = authState) {
            is AuthState.AdminLoggedIn -> onAdminLoggedIn()
            is AuthState.ClientLoggedIn -> onClientLoggedIn(s.uid)
            is AuthState.ClientNeedsPassword -> {
                // The email is stored before the flag flips so that the subtitle and the later
                // password login both read the server-supplied address.
                clientEmail = s.email
                isClientPasswordMode = true
            }
            else -> Unit
        }
    }

    // True while either the view model or the local lookup is busy. It disables both text fields
    // and the button, and swaps the button label for a spinner.
    val isLoading = authState is AuthState.Loading || checking
    // Any state other than Error gives null, which hides the error banner.
    val errorMsg = (authState as? AuthState.Error)?.message
    val resetSent = authState is AuthState.PasswordResetSent

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(loginDark)
            .verticalScroll(rememberScrollState()),
    ) {
        // A fixed 300 dp header, with the form surface stacked below it inside the scrolling
        // column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(Brush.verticalGradient(listOf(loginDark, loginDark2))),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_beldavia_logo_new),
                    contentDescription = "Corvale Logo",
                    modifier = Modifier.size(120.dp),
                )
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Corvale", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Light)
                    Text("Studios", color = orange, fontSize = 28.sp, fontWeight = FontWeight.Black)
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = surface,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only admin mode gets its own title, so client password mode still reads
                    // "Welcome back".
                    Text(
                        text = if (isAdminMode) "Admin Access" else "Welcome back",
                        color = ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-0.3).sp,
                    )
                    // Admin mode is tested first here, so if both flags were true the admin
                    // subtitle would win. The button's checks below test client password mode
                    // first.
                    Text(
                        text = when {
                            isAdminMode -> "Enter your admin password to continue."
                            isClientPasswordMode -> "Enter your password to sign in as $clientEmail"
                            else -> "Enter your email or username to sign in."
                        },
                        color = inkDim,
                        fontSize = 13.sp,
                    )
                }

                AnimatedVisibility(visible = resetSent) {
                    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF0D2018)) {
                        Text(
                            text = "✓ Reset link sent! Check your inbox.",
                            color = Color(0xFF4ADE80),
                            fontSize = 13.sp,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }

                // orEmpty is needed because the exit animation keeps drawing this Text after
                // errorMsg has become null. During that fade the banner shows empty text.
                AnimatedVisibility(visible = errorMsg != null) {
                    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF1E0D0F)) {
                        Text(
                            text = errorMsg.orEmpty(),
                            color = Color(0xFFFF8A80),
                            fontSize = 13.sp,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }

                // In client password mode the identifier field is removed, and the address appears
                // only in the subtitle.
                if (!isClientPasswordMode) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (isAdminMode) {
                            Text("Username", color = inkDim, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                        // The identifier field's value is sent to both the admin lookup and
                        // loginClient, and in admin mode it is also the admin username.
                        OutlinedTextField(
                            value = email,
                            onValueChange = {
                                email = it
                                if (isAdminMode) {
                                    // Editing the name in admin mode drops back to the identifier
                                    // step and clears the password and error. For example, typing
                                    // "ops" then adding "x" turns the label back to "Continue →",
                                    // and "opsx" is checked again on the next press.
                                    isAdminMode = false
                                    password = ""
                                    viewModel.clearError()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            placeholder = {
                                Text(
                                    "your email or username",
                                    color = inkMute,
                                    fontSize = 14.sp,
                                )
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = fieldColors(),
                            singleLine = true,
                        )
                    }
                }

                // The password field is shared by both password modes and slides in from half its
                // own height. Its value survives mode switches unless a handler clears it.
                AnimatedVisibility(
                    visible = isAdminMode || isClientPasswordMode,
                    enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "Password",
                            color = inkDim,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            placeholder = { Text("Enter your password", color = inkMute, fontSize = 14.sp) },
                            shape = RoundedCornerShape(12.dp),
                            colors = fieldColors(),
                            singleLine = true,
                            trailingIcon = {
                                IconButton(onClick = { showPassword = !showPassword }) {
                                    // The icon shows the current masking state, and the same flag
                                    // chooses the visual transformation below.
                                    Icon(
                                        imageVector = if (showPassword) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                        contentDescription = null,
                                        tint = inkMute,
                                        modifier = Modifier.size(18.dp),
                                    )
                                }
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        )
                    }
                }

                // clearError runs first on every press so that a stale error banner hides before
                // the next attempt starts.
                Button(
                    onClick = {
                        viewModel.clearError()
                        when {
                            // Client login uses clientEmail from the auth state, not the
                            // identifier field, which is hidden in this mode.
                            isClientPasswordMode -> viewModel.loginClientWithPassword(clientEmail, password)
                            isAdminMode -> viewModel.loginAdmin(email, password)
                            else -> {
                                // Find out whether the entered name belongs to an admin before choosing the login path
                                checking = true
                                // checking is set before the launch, so the button is disabled and
                                // shows a spinner for the whole lookup. This blocks a second tap
                                // from starting a parallel check.
                                scope.launch {
                                    val isAdmin = viewModel.isAdminUsername(email)
                                    checking = false
                                    // An admin match only changes the mode. The admin login waits
                                    // until a password is entered and the button is pressed again.
                                    if (isAdmin) {
                                        isAdminMode = true
                                    } else {
                                        // A non-admin name goes straight to loginClient, which may
                                        // lead to ClientLoggedIn or to ClientNeedsPassword through
                                        // the effect above.
                                        viewModel.loginClient(email)
                                    }
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = when {
                        // Each mode requires only the fields it uses. For example, in client
                        // password mode a blank identifier still allows submission as long as the
                        // password is not blank.
                        isClientPasswordMode -> password.isNotBlank() && !isLoading
                        isAdminMode -> email.isNotBlank() && password.isNotBlank() && !isLoading
                        else -> email.isNotBlank() && !isLoading
                    },
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = orange,
                        contentColor = Color.Black,
                        disabledContainerColor = orange.copy(alpha = 0.4f),
                        disabledContentColor = Color.Black.copy(alpha = 0.5f),
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                ) {
                    // The spinner replaces the label whenever isLoading is true, including during
                    // the local username lookup.
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = when {
                                    isClientPasswordMode -> "Sign In →"
                                    isAdminMode -> "Continue to Admin →"
                                    else -> "Continue →"
                                },
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                            )
                            // The arrow icon is drawn next to the label text, which already ends
                            // in an arrow character.
                            Icon(Icons.Default.ArrowForward, contentDescription = null, modifier = Modifier.size(16.dp))
                        }
                    }
                }

                // The secondary links depend on the mode, and client password mode is checked
                // first, as it is in the button.
                if (isClientPasswordMode) {
                    // Opening the dialog copies clientEmail into forgotEmail each time, which
                    // throws away any earlier edits made in the dialog.
                    TextButton(
                        onClick = {
                            showForgotPassword = true
                            forgotEmail = clientEmail
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Forgot Password?", color = orange, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                    TextButton(
                        onClick = { isClientPasswordMode = false; clientEmail = ""; password = ""; email = ""; viewModel.clearError() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Use a different email / username", color = inkDim, fontSize = 13.sp)
                    }
                } else if (isAdminMode) {
                    TextButton(
                        onClick = { isAdminMode = false; password = ""; viewModel.clearError() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("← Back to client login", color = inkDim, fontSize = 13.sp)
                    }
                } else {
                    // The request-access link is offered only in the identifier step.
                    TextButton(
                        onClick = onRequestAccess,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("No account? Request access", color = inkDim, fontSize = 13.sp)
                    }
                }

                Text(
                    "Protected & Powered by Corvale",
                    modifier = Modifier.fillMaxWidth(),
                    color = inkMute,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // The dialog is drawn outside the scrolling column so it overlays the whole screen, and it
    // exists only while showForgotPassword is true.
    if (showForgotPassword) {
        AlertDialog(
            onDismissRequest = { showForgotPassword = false },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.sendPasswordReset(forgotEmail)
                        showForgotPassword = false
                    },
                    enabled = forgotEmail.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                ) { Text("Send Reset Link", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showForgotPassword = false }) {
                    Text("Cancel", color = inkDim)
                }
            },
            title = { Text("Reset Password", color = ink, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("We'll send a password reset link to your email.", color = inkDim, fontSize = 13.sp)
                    // The field is left enabled even while isLoading is true, unlike the fields in
                    // the main form.
                    OutlinedTextField(
                        value = forgotEmail,
                        onValueChange = { forgotEmail = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email", color = inkDim) },
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors(),
                        singleLine = true,
                    )
                }
            },
            containerColor = surface,
        )
    }
}

/**
 * Supplies the shared text-field palette for this screen. Because it is internal, other files in
 * the same module can call it too. Only the colors listed here are set, and all others keep their
 * Material defaults.
 */
@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ink,
    unfocusedTextColor = ink,
    focusedContainerColor = surface,
    unfocusedContainerColor = surface,
    cursorColor = orange,
    focusedBorderColor = orange,
    unfocusedBorderColor = border,
)

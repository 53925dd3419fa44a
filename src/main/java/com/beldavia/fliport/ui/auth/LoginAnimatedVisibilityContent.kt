/*
 * Renders the password label and input field as the body of an animated-visibility block, reading
 * and writing state that the caller owns through the MutableState fields. Typing updates the
 * shared password and clears the view model's error. The trailing button flips showPassword, which
 * switches both the icon and the masking. The isLoading flag disables the field.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.InkDim
import com.beldavia.fliport.viewmodel.AuthViewModel

/**
 * Only the MutableState fields are observed during composition, so changes to them recompose this
 * content, while isLoading is fixed for each instance.
 */
private class LoginAnimatedVisibilityContent(
    private val isLoading: Boolean,
    private val viewModel: AuthViewModel,
    private val password: MutableState<String>,
    private val showPassword: MutableState<Boolean>,
    private val isAdminMode: MutableState<Boolean>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Password",
                color = InkDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; viewModel.clearError() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                placeholder = {
                    if (isAdminMode.value) {
                        Text("Admin password", color = Color.White.copy(alpha = 0.35f))
                    }
                },
                trailingIcon = {
                    IconButton(onClick = { showPassword.value = !showPassword.value }) {
                        Icon(
                            imageVector = if (showPassword.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (showPassword.value) "Hide password" else "Show password",
                            tint = InkDim,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                },
                visualTransformation = if (showPassword.value) VisualTransformation.None
                else PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors()
            )

        }
    }
}

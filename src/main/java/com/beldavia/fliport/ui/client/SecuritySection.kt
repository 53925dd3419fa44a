/*
 * Draws the change-password form from one SecurityParams value and holds no state of its own. The
 * caller computes the loading, error, success, canSave and mismatch flags and the five callbacks,
 * then packs them with buildParams. SecuritySection only renders them: two PasswordField inputs,
 * each with its own show/hide toggle, the outcome messages, and a submit button.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.success

// ── Settings: security ────────────────────────────────────────────────────────

/** What the change-password form shows and does; built by [buildParams]. */
internal data class SecurityParams(
    val isLoading: Boolean, val error: String?, val success: Boolean,
    val newPassword: String, val confirmPassword: String,
    val showNew: Boolean, val showConfirm: Boolean, val canSave: Boolean, val mismatch: Boolean,
    val onNewPasswordChange: (String) -> Unit, val onConfirmChange: (String) -> Unit,
    val onToggleNew: () -> Unit, val onToggleConfirm: () -> Unit, val onSubmit: () -> Unit
)

/**
 * The arguments pass positionally into SecurityParams in the same order. Keep both parameter lists
 * aligned: neighbours share types (four Booleans in a row, two Strings), so a swapped pair would
 * still compile and silently mix up the flags.
 */
internal fun buildParams(
    isLoading: Boolean, error: String?, success: Boolean, newPassword: String, confirmPassword: String,
    showNew: Boolean, showConfirm: Boolean, canSave: Boolean, mismatch: Boolean,
    onNewPasswordChange: (String) -> Unit, onConfirmChange: (String) -> Unit,
    onToggleNew: () -> Unit, onToggleConfirm: () -> Unit, onSubmit: () -> Unit
) = SecurityParams(isLoading, error, success, newPassword, confirmPassword, showNew, showConfirm, canSave, mismatch,
    onNewPasswordChange, onConfirmChange, onToggleNew, onToggleConfirm, onSubmit)

/** The change-password form: new password, confirmation, and the outcome. */
@Composable
internal fun SecuritySection(p: SecurityParams) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Change password", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The six-character minimum lives only in this label. Nothing in this form checks it, so
        // enforcing it depends on how the caller computes canSave or error.
        PasswordField(p.newPassword, p.onNewPasswordChange, "New password (min. 6 characters)", p.showNew, p.onToggleNew)
        PasswordField(p.confirmPassword, p.onConfirmChange, "Confirm new password", p.showConfirm, p.onToggleConfirm)
        // The mismatch note waits for the confirmation to be typed.
        if (p.mismatch && p.confirmPassword.isNotEmpty()) Text("Passwords do not match", color = error, fontSize = 12.sp)
        // A non-null error appears under the fields. The error and the success line are
        // independent, so both show if the caller sets both.
        p.error?.let { Text(it, color = error, fontSize = 12.sp) }
        if (p.success) Text("✓ Password updated", color = success, fontSize = 12.sp)
        // While isLoading is set, the label reads "Saving…". Whether the button is disabled at
        // that point depends only on canSave.
        OrangeButton(if (p.isLoading) "Saving…" else "Update password", p.onSubmit, Modifier.fillMaxWidth(), enabled = p.canSave)
        Text("You will sign in with this password next time.", color = inkMute, fontSize = 11.sp)
    }
}

/**
 * A single-line field that masks input with PasswordVisualTransformation unless show is true. The
 * trailing icon calls onToggle and names the action it will take, so a visible password offers
 * "Hide password" with the VisibilityOff icon.
 */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String, show: Boolean, onToggle: () -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        shape = RoundedCornerShape(12.dp),
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = onToggle) {
                Icon(if (show) Icons.Default.VisibilityOff else Icons.Default.Visibility, if (show) "Hide password" else "Show password")
            }
        }
    )
}

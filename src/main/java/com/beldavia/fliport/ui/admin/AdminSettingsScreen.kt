/*
 * Edits the admin settings and the Firebase config held by AdminViewModel, and offers Drive
 * disconnect and logout, confirming each action with a snackbar. The studio, login and Drive
 * fields are seeded from the collected settings flow and saved together as one AdminSettings. The
 * Firebase fields are read once when the screen enters composition and are saved separately with
 * their own button. The Drive status chip is re-read from the view model's drive whenever settings
 * change or a disconnect bumps a counter.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.util.FirebaseConfigStore
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

// ── Main screen ───────────────────────────────────────────────────────────────

/**
 * Studio and admin credentials, Drive (credentials JSON and root folder id or URL), Firebase
 * config, disconnect Drive and log out. The fields reload whenever the stored settings change.
 */
@Composable
fun AdminSettingsScreen(adminViewModel: AdminViewModel, authViewModel: AuthViewModel, onBack: () -> Unit) {
    val settings by adminViewModel.adminSettings.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on settings, so each new settings value from the flow resets all five fields and
    // discards any unsaved edits in them.
    var studioName by remember(settings) { mutableStateOf(settings.studioName) }
    var username by remember(settings) { mutableStateOf(settings.adminUsername) }
    // The password is saved as typed, without the trimming the other fields get.
    var password by remember(settings) { mutableStateOf(settings.adminPassword) }
    var driveJson by remember(settings) { mutableStateOf(settings.driveCredentialsJson) }
    var rootFolder by remember(settings) { mutableStateOf(settings.driveRootFolderId) }
    // Re-read on every settings change and after a disconnect.
    var driveTick by remember { mutableStateOf(0) }
    // isReady is a plain call, not observed state, so it runs again only when a key changes.
    // driveTick forces a re-read after a disconnect even if settings stay equal.
    val driveReady = remember(settings, driveTick) { adminViewModel.drive.isReady() }
    // There is no key, so these fields are not reseeded when settings change. A null load falls
    // back to a default FirebaseConfig.
    val fb = remember { adminViewModel.loadFirebaseConfig() ?: FirebaseConfigStore.FirebaseConfig() }
    var projectId by remember { mutableStateOf(fb.projectId) }
    var apiKey by remember { mutableStateOf(fb.apiKey) }
    var appId by remember { mutableStateOf(fb.appId) }
    var serverKey by remember { mutableStateOf(fb.serverKey) }

    // Lets non-suspending button callbacks show a snackbar in the screen's scope.
    fun notify(text: String) { scope.launch { snackbarHostState.showSnackbar(text) } }

    Scaffold(
        topBar = { FlipportTopBar("Settings", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = pageBg
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // ── Studio and admin login ──
            SectionCard {
                SectionTitle("STUDIO & ADMIN")
                SettingsField(studioName, { studioName = it }, "Studio name")
                SettingsField(username, { username = it }, "Admin username")
                // secret only masks how the text is drawn; the value passed to onChange is
                // unchanged.
                SettingsField(password, { password = it }, "Admin password", secret = true)
            }

            // ── Google Drive ──
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { SectionTitle("GOOGLE DRIVE") }
                    StatusChip(if (driveReady) "Connected" else "Not connected",
                        if (driveReady) ChipTone.SUCCESS else ChipTone.NEUTRAL)
                }
                // Multi-line, so pasted JSON keeps its line breaks; it is trimmed on save.
                SettingsField(driveJson, { driveJson = it }, "Credentials JSON (client_id, client_secret, refresh_token)", singleLine = false)
                SettingsField(rootFolder, { rootFolder = it }, "Root folder ID or URL")
                // Disconnect acts at once, without Save, and bumping driveTick refreshes the
                // status chip.
                OutlinedButton(
                    onClick = { adminViewModel.disconnectDrive(); driveTick++; notify("Drive disconnected") },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = error),
                    border = BorderStroke(1.dp, error.copy(alpha = 0.5f))
                ) { Text("Disconnect Drive") }
            }

            // The three sections above are saved together; the root folder URL is stored as its id.
            OrangeButton("Save Settings", onClick = {
                adminViewModel.saveSettings(AdminSettings(studioName.trim(), username.trim(), password, driveJson.trim(), rootFolder.trim()))
                notify("Settings saved")
            }, modifier = Modifier.fillMaxWidth())

            // ── Firebase ──
            SectionCard {
                SectionTitle("FIREBASE")
                SettingsField(projectId, { projectId = it }, "Project ID")
                SettingsField(apiKey, { apiKey = it }, "API key")
                SettingsField(appId, { appId = it }, "App ID")
                SettingsField(serverKey, { serverKey = it }, "Server key (FCM)", secret = true)
                // Saves only the four Firebase fields, each trimmed, independently of Save
                // Settings above.
                OrangeButton("Save Firebase Config", onClick = {
                    adminViewModel.saveFirebaseConfig(FirebaseConfigStore.FirebaseConfig(projectId.trim(), apiKey.trim(), appId.trim(), serverKey.trim()))
                    notify("Firebase config saved")
                }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            }

            // ── Session ──
            OutlinedButton(
                onClick = { authViewModel.logout() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = error),
                border = BorderStroke(1.dp, error.copy(alpha = 0.5f))
            ) { Text("Log Out", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * A muted, bold, letter-spaced heading shared by every section card.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        modifier = Modifier.padding(bottom = 4.dp))
}

/**
 * Every settings input uses the shared fieldColors and defaults to a single line.
 */
@Composable
private fun SettingsField(value: String, onChange: (String) -> Unit, label: String, secret: Boolean = false, singleLine: Boolean = true) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = singleLine,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp), shape = RoundedCornerShape(12.dp),
        colors = fieldColors(),
    )
}

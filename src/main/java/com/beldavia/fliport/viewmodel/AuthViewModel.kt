/*
 * Drives sign-in, onboarding and logout for one admin and many clients, publishing progress
 * through a single AuthState flow that screens observe. Most actions launch a coroutine, set
 * Loading, run the remote work inside runCatching, then set either a success state or Error with
 * the exception message or a fallback text. A session is an id plus a role string, "ADMIN" or
 * "CLIENT", saved in PreferencesRepository; init reads it back on start to restore the logged-in
 * state. Onboarding must run in order: auth account, user record, project, workflow tasks,
 * optional payment-proof upload, access request, and only then the saved session.
 */
package com.beldavia.fliport.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.UserRole
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.Timestamp
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = PreferencesRepository(application)
    /**
     * All remote work goes through this one repository instance; internal visibility lets other
     * code in the same module reach it.
     */
    internal val firebase = FirebaseRepository()

    /**
     * Starts at Idle; every action below writes its outcome here, and the next action overwrites
     * it.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * Stays shared while a collector exists and for 5000 ms after the last one leaves, so a quick
     * resubscribe does not restart the upstream; AdminSettings() is shown until the first stored
     * value arrives.
     */
    val adminSettings: StateFlow<AdminSettings> = prefs.adminSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000),
            AdminSettings())

    /**
     * Restores a saved session: both role and id must be present, otherwise state stays Idle. For
     * example, role "CLIENT" with id "abc" gives ClientLoggedIn("abc"), and any unknown role
     * string gives Idle.
     */
    init {
        viewModelScope.launch {
            val role = prefs.loggedInUserRole.first() ?: return@launch
            val id   = prefs.loggedInUserId.first()   ?: return@launch
            val settings = prefs.adminSettings.first()
            // Re-authenticate Firebase on app restart
            if (role == "CLIENT") {
                // A failed anonymous sign-in is ignored; the client is still shown as logged in
                // from the stored id.
                runCatching { firebase.signInAnonymously() }
            }
            // Refresh the admin FCM token on app start
            if (role == "ADMIN") {
                saveAdminFcmToken()
            }
            _state.value = when (role) {
                "ADMIN"  -> AuthState.AdminLoggedIn(settings)
                "CLIENT" -> AuthState.ClientLoggedIn(id)
                else -> AuthState.Idle
            }
        }
    }

    /**
     * Compares the password with the stored adminPassword. On a match it saves a session with id
     * "admin" and role "ADMIN" and requests a fresh FCM token, without waiting for it, before
     * switching state.
     */
    fun loginAdmin(username: String, password: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            val settings = prefs.adminSettings.first()
            _state.value = if (password == settings.adminPassword) {
                prefs.saveSession("admin", "ADMIN")
                saveAdminFcmToken()
                AuthState.AdminLoggedIn(settings)
            } else {
                AuthState.Error("Incorrect password")
            }
        }
    }

    /** Returns true if [input] matches the admin username (case-insensitive, no auth triggered). */
    suspend fun isAdminUsername(input: String): Boolean {
        val settings = prefs.adminSettings.first()
        return input.trim().equals(settings.adminUsername, ignoreCase = true)
    }

    /**
     * Client lookup by email only.
     * - The demo account bypasses all checks (no password needed).
     * - Registered clients (hasPassword=true) are routed to ClientNeedsPassword for password entry.
     * - First-time clients (hasPassword=false) are logged in directly where this device is signed in
     *   as them, as onboarding leaves it; elsewhere the e-mail alone proves nothing, so they get the
     *   password step too (Forgot Password sets one).
     */
    fun loginClient(email: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            val cleanEmail = email.trim().lowercase()
            // Runs after trimming and lowercasing, so " Demo " also matches; no lookup happens for
            // this account.
            if (cleanEmail == "demo@portal.example" || cleanEmail == "demo") {
                prefs.saveSession("demo_client", "CLIENT")
                _state.value = AuthState.ClientLoggedIn("demo_client")
                return@launch
            }
            // A lookup exception ends with its message as the Error, while a null result means no
            // record exists for the email.
            val user = runCatching { firebase.getUserByEmail(cleanEmail) }
                .getOrElse { _state.value = AuthState.Error(it.message ?: "Sign-in failed. Try again."); return@launch }
            if (user == null) {
                _state.value = AuthState.Error("No account found for this email. Request access below.")
                return@launch
            }
            if (user.status == UserStatus.SUSPENDED) {
                _state.value = AuthState.Error("Your account has been suspended. Contact the studio.")
                return@launch
            }
            // With hasPassword true the password screen always follows. With hasPassword false,
            // direct entry happens only when the Firebase session here belongs to the same uid;
            // any other signed-in uid sends the client to the password screen.
            if (user.hasPassword || firebase.signedInUid() != user.id) {
                // Returning client, or a first-time one on another device — route to password screen
                _state.value = AuthState.ClientNeedsPassword(cleanEmail)
            } else {
                // First-time client with no password, signed in here — let them in directly
                runCatching { firebase.signInAnonymously() }
                // The token fetch runs on its own, so ClientLoggedIn is set without waiting for
                // the token to be stored.
                prefs.saveSession(user.id, "CLIENT")
                saveFcmToken(user.id)
                _state.value = AuthState.ClientLoggedIn(user.id)
            }
        }
    }

    /**
     * Authenticate a returning client with email + Firebase password.
     */
    fun loginClientWithPassword(email: String, password: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            val cleanEmail = email.trim().lowercase()

            // 1. Authenticate with Firebase Auth
            val authResult = runCatching { firebase.signInClient(cleanEmail, password).getOrThrow() }
            if (authResult.isFailure) {
                _state.value = AuthState.Error("Incorrect password. Try again or use Forgot Password.")
                return@launch
            }

            // 2. Verify Firestore record is still active
            val user = runCatching { firebase.getUserByEmail(cleanEmail) }
                .getOrElse { _state.value = AuthState.Error(it.message ?: "Sign-in failed. Try again."); return@launch }
            if (user == null) {
                _state.value = AuthState.Error("Account not found.")
                return@launch
            }
            if (user.status == UserStatus.SUSPENDED) {
                _state.value = AuthState.Error("Your account has been suspended. Contact the studio.")
                return@launch
            }

            // A session is saved only after both the auth check and the Firestore status check
            // pass.
            prefs.saveSession(user.id, "CLIENT")
            saveFcmToken(user.id)
            _state.value = AuthState.ClientLoggedIn(user.id)
        }
    }

    /** Sends a Firebase password-reset email to [email]. */
    fun sendPasswordReset(email: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            // Normalises the email the same way the login paths do, so the reset targets the same
            // lowercase address.
            runCatching { firebase.sendPasswordResetEmail(email.trim().lowercase()) }
                .onSuccess { _state.value = AuthState.PasswordResetSent }
                .onFailure {
                    _state.value = AuthState.Error(it.message ?: "Failed to send reset email.")
                }
        }
    }

    /**
     * Changes the signed-in client's password and marks hasPassword = true
     * so future logins use the password screen.
     */
    fun setPassword(newPassword: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            runCatching {
                // The uid comes from the stored session, not from Firebase Auth; a missing session
                // throws here and ends as Error("No session"). Because the password changes before
                // the flag is written, a failed flag update leaves the new password set while
                // hasPassword stays false.
                val uid = prefs.loggedInUserId.first() ?: error("No session")
                firebase.changeUserPassword(newPassword, uid)
                firebase.updateUserHasPassword(uid)
            }
                .onSuccess { _state.value = AuthState.PasswordChanged }
                .onFailure {
                    _state.value = AuthState.Error(it.message ?: "Failed to update password.")
                }
        }
    }

    /**
     * Admin resets a client's password by sending a password-reset email.
     * The client receives the email and sets their new password themselves.
     */
    fun adminResetClientPassword(email: String) {
        viewModelScope.launch {
            // The result is discarded and state is never changed, so a failure here cannot be
            // seen.
            runCatching { firebase.sendPasswordResetEmail(email) }
        }
    }

    /**
     * Deletes a client's user record, and with [deleteFilesAndLinks] their files, projects, tasks,
     * quotes and admin chat too. [onDone] runs whether or not the delete worked.
     */
    fun deleteAuthUser(uid: String, deleteFilesAndLinks: Boolean, onDone: () -> Unit) {
        viewModelScope.launch {
            // Any failure is swallowed, and onDone runs after the attempt either way.
            runCatching { firebase.deleteClient(uid, deleteFilesAndLinks) }
            onDone()
        }
    }

    // ── Access Request ────────────────────────────────────────────────────────

    fun requestAccess(name: String, email: String, company: String) {
        // Checked synchronously before any coroutine starts; the company may be blank.
        if (name.isBlank() || email.isBlank()) {
            _state.value = AuthState.Error("Name and email are required")
            return
        }
        viewModelScope.launch {
            _state.value = AuthState.Loading
            runCatching {
                firebase.submitAccessRequest(
                    AccessRequest(
                        name      = name.trim(),
                        email     = email.trim().lowercase(),
                        company   = company.trim(),
                        createdAt = Timestamp.now()
                    )
                )
            }
                .onSuccess { _state.value = AuthState.AccessRequestSent }
                .onFailure { _state.value = AuthState.Error(it.message ?: "Request failed") }
        }
    }

    // ── Onboarding ────────────────────────────────────────────────────────────

    /**
     * Onboarding: creates the client's Firebase Auth account, Firestore user record,
     * first project, workflow tasks and access request, then saves the client session.
     */
    fun submitOnboarding(
        firstName: String,
        lastName: String,
        title: String,
        phone: String,
        email: String,
        brandName: String,
        serviceCategory: String,
        projectBrief: String,
        projectDate: String,
        popFileUri: Uri? = null
    ) {
        // Each step that fails sets Error and returns, and records from earlier steps are left in
        // place; a retry with the same email then stops at step 1 with the already-exists message.
        viewModelScope.launch {
            _state.value = AuthState.Loading

            val fullName = "$firstName $lastName".trim()
            val cleanEmail = email.trim().lowercase()
            // The temporary password is used only for account creation and is neither shown nor
            // stored here.
            val tempPassword = generateTempPassword()

            // 1. Create Firebase Auth account
            val uidResult = firebase.createClientAccount(cleanEmail, tempPassword)
            if (uidResult.isFailure) {
                // Firebase's "already in use" text, matched case-insensitively, is replaced with a
                // sign-in hint; any other message is shown as it is.
                val msg = uidResult.exceptionOrNull()?.message ?: "Account creation failed"
                _state.value = AuthState.Error(
                    if (msg.contains("already in use", ignoreCase = true))
                        "An account with this email already exists. Try signing in."
                    else msg
                )
                return@launch
            }
            val uid = uidResult.getOrThrow()

            // 2. Create Firestore user record
            val initials = listOfNotNull(firstName.firstOrNull(), lastName.firstOrNull())
                .joinToString("") { it.toString() }
            runCatching {
                firebase.createUser(
                    AppUser(
                        id              = uid,
                        name            = fullName,
                        email           = cleanEmail,
                        company         = brandName,
                        role            = UserRole.CLIENT,
                        status          = UserStatus.PENDING,
                        initials        = initials
                    )
                )
            }.onFailure { _state.value = AuthState.Error(it.message ?: "Submission failed. Please try again."); return@launch }

            // 3. Create the client's first project
            val projectTitle = "$brandName — $serviceCategory"
            runCatching {
                firebase.createProject(
                    Project(
                        title           = projectTitle,
                        clientId        = uid,
                        clientName      = fullName,
                        status          = ProjectStatus.ACTIVE,
                        dueLabel        = projectDate,
                        description     = projectBrief
                    )
                )
            }.onFailure { _state.value = AuthState.Error(it.message ?: "Submission failed. Please try again."); return@launch }

            // ── Service workflow tasks ────────────────────────────────────
            val workflowLabels: List<String> = when (serviceCategory.trim().lowercase()) {
                "website" -> listOf(
                    "Requirements & Brief",
                    "Wireframes & Sitemap",
                    "Design Mockups",
                    "Development — Backend",
                    "Development — Frontend",
                    "Design Approval",
                    "Final Payment",
                    "Content Upload",
                    "Testing & QA",
                    "Client Review & Approval",
                    "Launch & Delivery"
                )
                "animation" -> listOf(
                    "Script Upload",
                    "Character Design",
                    "Environmental Design",
                    "Animation Stage",
                    "Demo Animation Approval",
                    "Coloring and Lighting",
                    "Final Render",
                    "Compositing",
                    "Approval",
                    "Delivery"
                )
                else -> emptyList()
            }
            if (workflowLabels.isNotEmpty()) {
                val workflowTasks = workflowLabels.mapIndexed { idx, label ->
                    ProjectTask(
                        clientId   = uid,
                        title      = label,
                        status     = TaskStatus.TODO,
                        assignee   = "studio",
                        sortOrder  = idx
                    )
                }
                runCatching { firebase.createClientTasks(workflowTasks) }
                    .onFailure { _state.value = AuthState.Error(it.message ?: "Submission failed. Please try again."); return@launch }
            }

            // 4. Upload POP file if provided
            val popUrl = if (popFileUri != null) {
                // getOrDefault maps an upload exception to "", so ifEmpty handles both an
                // exception and an empty URL with the same Error; with no file, "" is stored as
                // the URL.
                runCatching { firebase.uploadPopFile(uid, popFileUri) }.getOrDefault("")
                    .ifEmpty { _state.value = AuthState.Error("Proof of payment upload failed. Please try again."); return@launch }
            } else ""

            // 5. Write access request
            val reqResult = runCatching {
                // This request carries the new uid and onboardingCompleted = true, unlike the
                // plain requestAccess path, which sends only name, email, company and time.
                firebase.submitAccessRequest(
                    AccessRequest(
                        name             = fullName,
                        email            = cleanEmail,
                        company          = brandName,
                        addressedTo      = title,
                        phone            = phone,
                        serviceCategory  = serviceCategory,
                        projectBrief     = projectBrief,
                        projectDate      = projectDate,
                        popFileUrl       = popUrl,
                        uid              = uid,
                        onboardingCompleted = true,
                        createdAt        = Timestamp.now()
                    )
                )
            }

            reqResult
                .onSuccess {
                    // The session is saved only here, so a failure at any earlier step leaves the
                    // device without a client session.
                    prefs.saveSession(uid, "CLIENT")
                    _state.value = AuthState.OnboardingComplete(cleanEmail)
                }
                .onFailure { _state.value = AuthState.Error(it.message ?: "Submission failed. Please try again.") }
        }
    }

    /**
     * Builds 10 characters, each drawn from a 57-character alphabet: 23 uppercase and 23 lowercase
     * letters (I, L and O are left out), the digits 2 to 9, and @, # and !. SecureRandom is
     * wrapped as a Kotlin Random so that chars.random draws from it.
     */
    private fun generateTempPassword(): String {
        val chars = "ABCDEFGHJKMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789@#!"
        val random = SecureRandom().asKotlinRandom()
        return (1..10).map { chars.random(random) }.joinToString("")
    }

    /** Fetches and stores the FCM token of the admin device. */
    fun saveAdminFcmToken() {
        // The token arrives asynchronously; on success it is saved locally and passed to the
        // one-argument saveAdminFcmToken. No failure listener is attached, so a failed fetch does
        // nothing.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                viewModelScope.launch { prefs.saveAdminFcmToken(token); saveAdminFcmToken(token) }
            }
    }

    /** Fetches and stores the FCM token of the client [uid]. */
    fun saveFcmToken(uid: String) {
        // On success the token is first passed with the uid to the two-argument saveFcmToken, then
        // kept locally; a failed fetch has no handler.
        viewModelScope.launch {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    viewModelScope.launch {
                        saveFcmToken(uid, token)
                        prefs.saveClientFcmToken(token)
                    }
                }
        }
    }

    fun logout() {
        // Signs out of Firebase and clears the stored session before setting Idle, so the next
        // start finds no session to restore.
        viewModelScope.launch {
            firebase.signOutClient()
            prefs.clearSession()
            _state.value = AuthState.Idle
        }
    }

    /**
     * Sets Idle from any current state; the saved session is not touched.
     */
    fun clearError() { _state.value = AuthState.Idle }
}

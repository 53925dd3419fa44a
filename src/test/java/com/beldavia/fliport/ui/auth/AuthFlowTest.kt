/*
 * Robolectric tests of the sign-in flows: admin login, e-mail-only and password client logins, the
 * error messages, demo mode, password reset, access requests and session restore. A @Before reset
 * gives every test a fresh backend, and closeApps after each test ends the launched app. addClient
 * prepares a client the way onboarding would. The tests check the AuthViewModel's AuthState and
 * ClientViewModel values as well as the screen.
 */
package com.beldavia.fliport.ui.auth

import android.Manifest.permission.POST_NOTIFICATIONS
import com.beldavia.fliport.AppRule
import com.beldavia.fliport.clickText
import com.beldavia.fliport.closeApps
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.enterLogin
import com.beldavia.fliport.hasNode
import com.beldavia.fliport.launchApp
import com.beldavia.fliport.loginAdmin
import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.resetBackends
import com.beldavia.fliport.type
import com.beldavia.fliport.viewModel
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.beldavia.fliport.waitForText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {

    @get:Rule val rule: AppRule = createEmptyComposeRule()

    private val users = FirebaseFirestore.getInstance().collection("users")

    @Before fun clean() = resetBackends()

    @After fun close() = closeApps()

    /** A client signed in on this device, as onboarding leaves one; [password] is one the client set. */
    private fun addClient(email: String, status: UserStatus = UserStatus.ACTIVE, password: String? = null): String =
        runBlocking {
            // Creating the account through Firebase Auth also signs it in, which gives the "signed
            // in on this device" state. Without a password, "temp-123" is used and hasPassword
            // stays false.
            val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password ?: "temp-123").await().user!!.uid
            users.document(uid).set(AppUser(id = uid, name = "Ada Client", email = email, status = status,
                hasPassword = password != null)).await()
            uid
        }

    /**
     * nanoTime keeps each e-mail distinct, so accounts made by separate tests do not collide.
     */
    private fun unique(name: String) = "$name-${System.nanoTime()}@example.com"

    @Test fun startOpensOnLoginAsksForNoticesAndAdminSignsIn() {
        val app = launchApp()
        // The first start must ask for exactly one permission, POST_NOTIFICATIONS.
        app.onActivity { assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions) }
        rule.waitForText("Welcome back")
        rule.loginAdmin(password = "wrong")
        rule.waitForText("Incorrect password")

        // The wrong-password attempt leaves the admin form; this link returns to the client login,
        // where the admin login can start again.
        rule.clickText("← Back to client login")
        rule.loginAdmin()
        // Matched as a substring, because the loading text may carry more words.
        rule.waitForText("Loading projects", substring = true)
        assertTrue(app.viewModel<AuthViewModel>().state.value is AuthState.AdminLoggedIn)

        // Once granted, a start does not ask again.
        closeApps()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        launchApp().onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test fun firstTimeClientGetsStraightIn() {
        val email = unique("first")
        val uid = addClient(email)
        val app = launchApp()
        rule.enterLogin(email)
        rule.waitForText("Loading projects", substring = true)
        // AuthState.ClientLoggedIn is compared by value, so the state must carry this exact uid.
        assertEquals(AuthState.ClientLoggedIn(uid), app.viewModel<AuthViewModel>().state.value)
        rule.waitUntil(5_000) { app.viewModel<ClientViewModel>().currentUser.value?.id == uid }

        // Where the device is not signed in as the client, the e-mail alone is not enough.
        app.viewModel<AuthViewModel>().logout()
        rule.enterLogin(email)
        rule.waitForText("Enter your password to sign in as $email")
    }

    @Test fun clientWithPasswordGetsThePasswordStep() {
        val email = unique("pw")
        val uid = addClient(email, password = "secret1")
        val app = launchApp()
        rule.enterLogin(email)
        rule.waitForText("Enter your password to sign in as $email")
        // index picks the text field; 0 is the password field on this step.
        rule.type("nope12", index = 0)
        rule.clickText("Sign In →")
        rule.waitForText("Incorrect password. Try again or use Forgot Password.")
        rule.type("secret1", index = 0)
        rule.clickText("Sign In →")
        rule.waitUntil(10_000) { app.viewModel<AuthViewModel>().state.value == AuthState.ClientLoggedIn(uid) }
    }

    @Test fun unknownAndSuspendedEmailsShowTheirErrors() {
        val suspended = unique("gone")
        addClient(suspended, UserStatus.SUSPENDED)
        launchApp()
        // No users document has this address, so the unknown-account message appears.
        rule.enterLogin("nobody@example.com")
        rule.waitForText("No account found for this email. Request access below.")
        // The first text field is reused for the suspended address, with no need to go back to a
        // fresh screen.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(suspended)
        rule.clickText("Continue →")
        rule.waitForText("Your account has been suspended. Contact the studio.")
    }

    @Test fun demoLoginUsesTheDemoData() {
        val app = launchApp()
        // "demo" is entered as the login itself and must open the portal with demo_client and
        // demoMode set.
        rule.enterLogin("demo")
        rule.waitForText("Loading projects", substring = true)
        val client = app.viewModel<ClientViewModel>()
        assertEquals("demo_client", client.currentUser.value?.id)
        assertTrue(client.demoMode.value)
    }

    @Test fun forgotPasswordSendsAResetEmail() {
        val email = unique("forgot")
        addClient(email, password = "secret1")
        launchApp()
        rule.enterLogin(email)
        rule.clickText("Forgot Password?")
        rule.clickText("Send Reset Link")
        rule.waitForText("✓ Reset link sent! Check your inbox.")
        assertTrue(email in FirebaseAuth.getInstance().sentPasswordResetEmails)
    }

    @Test fun requestAccessCreatesAPendingClientAndRequest() {
        val email = unique("onboard")
        launchApp()
        rule.clickText("No account? Request access")
        rule.waitForText("Request access")
        // The number passed to type picks the text field by its position on the form.
        rule.type("Grace", 0)
        rule.type("Hopper", 1)
        // The country picker starts at +260; choosing Kenya must switch the shown code to +254.
        rule.clickText("🇿🇲 +260")
        rule.clickText("Kenya")
        rule.waitForText("🇰🇪 +254")
        rule.type("712 345", 3)
        rule.type(email, 4)
        rule.type("Hopper Labs", 5)
        rule.clickText("Submit request")
        rule.waitForText("Welcome back")

        // single() fails if submitting created no users document for the e-mail, or more than one.
        val user = runBlocking { users.whereEqualTo("email", email).get().await() }.documents.single()
            .toObject(AppUser::class.java)!!
        assertEquals(UserStatus.PENDING, user.status)
        val request = runBlocking {
            FirebaseFirestore.getInstance().collection("access_requests").whereEqualTo("email", email).get().await()
        }.documents.single().toObject(AccessRequest::class.java)!!
        assertEquals("pending", request.status)
        // The request is linked to the pending user through its uid.
        assertEquals(user.id, request.uid)
        // The stored phone is the chosen code, a space and the typed number.
        assertEquals("+254 712 345", request.phone)
        // A fresh request carries an empty tempPassword.
        assertEquals("", request.tempPassword)
    }

    @Test fun restartRestoresTheSessionAndLogoutReturnsToLogin() {
        val uid = addClient(unique("back"))
        // A saved CLIENT session for this uid must let a restart skip the login screen.
        runBlocking { PreferencesRepository(RuntimeEnvironment.getApplication()).saveSession(uid, "CLIENT") }
        val app = launchApp()
        rule.waitForText("Loading projects", substring = true)
        assertEquals(AuthState.ClientLoggedIn(uid), app.viewModel<AuthViewModel>().state.value)

        app.viewModel<AuthViewModel>().logout()
        rule.waitForText("Welcome back")
        // After logout no loading text from the portal may remain on screen.
        assertTrue(!rule.hasNode("Loading projects", substring = true))
    }
}

package com.beldavia.fliport

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

typealias AppRule = ComposeTestRule

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts the app, as its launcher does; closeApps() ends it. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

/** Closes what launchApp started, so no screen of one test keeps running into the next. */
fun closeApps() {
    launched.forEach { it.close() }
    launched.clear()
}

/** The activity's view model of type [T], the one its screens share. */
inline fun <reified T : ViewModel> ActivityScenario<MainActivity>.viewModel(): T {
    var vm: T? = null
    onActivity { vm = ViewModelProvider(it)[T::class.java] }
    return vm!!
}

/** Empties Firestore, signs out and forgets the session; the admin settings go back to their defaults. */
fun resetBackends(settings: AdminSettings = AdminSettings()) = runBlocking {
    FirebaseFirestore.getInstance().clearPersistence()
    FirebaseAuth.getInstance().signOut()
    val prefs = PreferencesRepository(RuntimeEnvironment.getApplication())
    prefs.clearSession()
    prefs.saveAdminSettings(settings)
}

fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.clickText(text: String) {
    waitForText(text)
    onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
}

/** Puts [text] into the [index]th text field on screen, in place of what it held. */
fun AppRule.type(text: String, index: Int = 0) {
    waitUntil(5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
    onAllNodes(hasSetTextAction())[index].apply { runCatching { performScrollTo() } }.performTextReplacement(text)
}

/** The login screen's first step: an e-mail or the admin's name, then "Continue →". */
fun AppRule.enterLogin(name: String) {
    type(name)
    clickText("Continue →")
}

/** Signs in as the admin with the default settings' credentials. */
fun AppRule.loginAdmin(password: String = AdminSettings().adminPassword) {
    enterLogin(AdminSettings().adminUsername)
    waitForText("Admin Access")
    type(password, index = 1)
    clickText("Continue to Admin →")
}

fun AppRule.hasNode(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

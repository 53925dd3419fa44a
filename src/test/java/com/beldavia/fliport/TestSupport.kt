package com.beldavia.fliport

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

typealias AppRule = ComposeTestRule

val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

/**
 * Blocks until Firestore acknowledges the write; set replaces any document already stored under
 * that id.
 */
fun put(collection: String, id: String, value: Any) = runBlocking { db.collection(collection).document(id).set(value).await() }

/**
 * Throws when the document is missing, since toObject then gives null.
 */
inline fun <reified T> get(collection: String, id: String): T =
    runBlocking { db.collection(collection).document(id).get().await().toObject(T::class.java)!! }

/**
 * Reads the whole collection on every call; tests poll it inside waitForStore.
 */
fun docs(collection: String): List<DocumentSnapshot> = runBlocking { db.collection(collection).get().await().documents }

/** Settings that connect Drive to the stand-in (with the root folder "root"). */
val DRIVE_SETTINGS = AdminSettings(
    driveCredentialsJson = """{"client_id":"a","client_secret":"b","refresh_token":"c"}""", driveRootFolderId = "root"
)

/**
 * Waits for [condition] on the stand-ins. The main looper runs on each check, since the view
 * models resume there after Drive or DataStore calls.
 */
fun AppRule.waitForStore(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * Shared by all tests in the process; closeApps empties it.
 */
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
    // onActivity runs its block on the main thread before returning, so vm is set by the next
    // line.
    onActivity { vm = ViewModelProvider(it)[T::class.java] }
    return vm!!
}

/**
 * Empties Firestore, signs out and forgets the session; the admin settings go back to [settings].
 * FileProvider keeps the roots of the first app it saw, and each test has an app of its own, so
 * they are forgotten too.
 */
fun resetBackends(settings: AdminSettings = AdminSettings()) = runBlocking {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    FirebaseFirestore.getInstance().clearPersistence()
    FirebaseAuth.getInstance().signOut()
    val prefs = PreferencesRepository(RuntimeEnvironment.getApplication())
    prefs.clearSession()
    // Saved after the session is cleared, so the next launch starts signed out with [settings],
    // such as DRIVE_SETTINGS.
    prefs.saveAdminSettings(settings)
}

/**
 * Without substring the whole text must match; the wait gives up after 15 s by default.
 */
fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.clickText(text: String) {
    waitForText(text)
    // The first match is clicked; scrolling fails outside a scroll container, and that failure is
    // ignored.
    onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
}

/** Puts [text] into the [index]th text field on screen, in place of what it held. */
fun AppRule.type(text: String, index: Int = 0) {
    // Index 1 needs at least two text fields on screen before it can be filled.
    waitUntil(5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
    // performTextReplacement clears the field first, so earlier text never stays in front.
    onAllNodes(hasSetTextAction())[index].apply { runCatching { performScrollTo() } }.performTextReplacement(text)
}

/** The login screen's first step: an e-mail or the admin's name, then "Continue →". */
fun AppRule.enterLogin(name: String) {
    type(name)
    clickText("Continue →")
}

/** Signs in as the admin with the default settings' credentials. */
fun AppRule.loginAdmin(password: String = AdminSettings().adminPassword) {
    // The admin name goes into the same field a client's e-mail does.
    enterLogin(AdminSettings().adminUsername)
    waitForText("Admin Access")
    // Index 1: the name field stays on screen above the password field.
    type(password, index = 1)
    clickText("Continue to Admin →")
}

/**
 * Checks once, with no wait; tests put it inside waitUntil to see a node disappear.
 */
fun AppRule.hasNode(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

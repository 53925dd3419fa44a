package com.beldavia.fliport.ui.admin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.beldavia.fliport.AppRule
import com.beldavia.fliport.DRIVE_SETTINGS
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.launchApp
import com.beldavia.fliport.loginAdmin
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.put
import com.beldavia.fliport.resetBackends
import com.beldavia.fliport.util.UploadForegroundService
import com.beldavia.fliport.waitForStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DriveStandIn
import java.io.File

// ── Backends ──────────────────────────────────────────────────────────────────

val app get() = RuntimeEnvironment.getApplication()

/** A Drive stand-in the app talks to, with settings that connect to it; backends are reset. */
fun startDriveAndReset(): DriveStandIn = DriveStandIn().start().also {
    it.pointAppHere()
    resetBackends(DRIVE_SETTINGS)
    UploadForegroundService.resetState()
    // Granted beforehand, because a start with this permission already granted does not request
    // it.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}

/** An active client in Firestore, with a unique id and e-mail. */
fun seedClient(name: String): AppUser {
    val n = System.nanoTime()
    return AppUser(id = "c$n", name = name, email = "c$n@example.com", status = UserStatus.ACTIVE).also { put("users", it.id, it) }
}

/**
 * The temp file's unique path is turned into a directory so the picked file keeps exactly [name].
 * For notes.txt the default content is "hello notes.txt".
 */
fun tempFile(name: String, bytes: ByteArray = "hello $name".toByteArray()): File =
    File(File.createTempFile("pick", "").apply { delete(); mkdirs() }, name).apply { writeBytes(bytes) }

// ── Driving the app ───────────────────────────────────────────────────────────

/** Launches the app, signs in as the admin and waits for the shell. */
fun AppRule.openAdminShell(): ActivityScenario<MainActivity> {
    val scenario = launchApp()
    loginAdmin()
    // The Open menu button is taken as the sign that the shell is showing. Signing in may take up
    // to 20 seconds.
    waitUntil(20_000) { onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
    return scenario
}

/** Selects a bottom-bar tab by its label. */
fun AppRule.openTab(label: String) {
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    // Waits for the new tab to compose before callers look for its content.
    waitForIdle()
}

fun AppRule.clickDescription(description: String) {
    waitUntil(10_000) { onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    // Takes the first match. A failed scroll is ignored, as it is for nodes outside a scrollable
    // container.
    onAllNodes(hasContentDescription(description))[0].apply { runCatching { performScrollTo() } }.performClick()
}

/** Clicks the node with [text] inside an open dialog or popup (menus, sheets). */
fun AppRule.clickInOverlay(text: String) {
    // Limited to dialogs and popups, so a button with the same label behind the overlay (e.g.
    // Approve) is not clicked.
    val matcher = hasText(text) and (hasAnyAncestor(isDialog()) or hasAnyAncestor(isPopup()))
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(matcher)[0].apply { runCatching { performScrollTo() } }.performClick()
}

/** Scrolls the screen's vertical list until a node with [text] is composed. */
fun AppRule.scrollListTo(text: String) {
    val list = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToIndexAction()
    // Retries until the list exists and holds the node, because performScrollToNode throws
    // otherwise.
    waitUntil(10_000) { runCatching { onAllNodes(list)[0].performScrollToNode(hasText(text)) }.isSuccess }
}

/** Answers the system picker the screen opened with [file]. */
fun ActivityScenario<MainActivity>.pickFile(file: File) = onActivity { activity ->
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Runs the upload service once the app has asked to start it, as the system would. */
fun AppRule.runStartedUploadService() {
    waitForStore { shadowOf(app).peekNextStartedService() != null }
    val intent = shadowOf(app).nextStartedService
    // Builds the service with the intent the app sent and starts it with 0 flags and start id 1.
    Robolectric.buildService(UploadForegroundService::class.java, intent).create().startCommand(0, 1)
}

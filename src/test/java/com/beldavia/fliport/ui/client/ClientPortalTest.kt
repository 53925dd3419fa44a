/*
 * Robolectric UI tests of the client portal: each signs a client in, seeds Firestore, acts through
 * the drawer's screens and checks the results in the store, the view model, the Drive server or
 * the notifications. newClient resets the backend and creates the client, and login launches the
 * app and waits for the portal home. Tests that need Drive start a DriveStandIn and keep it in
 * drive, which tearDown stops after closeApps.
 */
package com.beldavia.fliport.ui.client

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.beldavia.fliport.AppRule
import com.beldavia.fliport.DRIVE_SETTINGS
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.closeApps
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.db
import com.beldavia.fliport.enterLogin
import com.beldavia.fliport.get
import com.beldavia.fliport.launchApp
import com.beldavia.fliport.loginAdmin
import com.beldavia.fliport.put
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.resetBackends
import com.beldavia.fliport.type
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.viewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.beldavia.fliport.viewmodel.UploadState
import com.beldavia.fliport.waitForStore
import com.beldavia.fliport.waitForText
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DriveStandIn
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ClientPortalTest {

    @get:Rule val rule: AppRule = createEmptyComposeRule()

    /**
     * Set only by the tests that upload or download through Drive; null otherwise.
     */
    private var drive: DriveStandIn? = null

    /**
     * Apps are closed first, before the Drive server goes away.
     */
    @After fun tearDown() { closeApps(); drive?.stop() }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * A first-time client (no password set), signed in on this device as onboarding leaves one, and
     * a fresh backend; returns its id and e-mail.
     */
    private fun newClient(settings: AdminSettings = AdminSettings()): Pair<String, String> {
        // Settings are passed to the reset; the Drive tests pass DRIVE_SETTINGS.
        resetBackends(settings)
        val email = "client-${System.nanoTime()}@example.com"
        // The Firebase Auth account is created and left signed in. The users document below never
        // sets hasPassword, so the e-mail alone signs the client in.
        val uid = runBlocking { FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "temp-123").await().user!!.uid }
        put("users", uid, AppUser(id = uid, name = "Ada Client", email = email, status = UserStatus.ACTIVE))
        return uid to email
    }

    /** The id of the client's thread with the studio. */
    private fun adminThread(uid: String) = FirebaseRepository().threadId("admin", uid)

    /** Logs in by e-mail and waits for the portal's home. */
    private fun login(email: String): ActivityScenario<MainActivity> {
        val app = launchApp()
        rule.enterLogin(email)
        // The portal's home can take long to load under Robolectric, hence the 25 s wait.
        rule.waitForText("Payment Summary", timeoutMillis = 25_000)
        return app
    }

    private fun node(text: String): SemanticsNodeInteraction {
        rule.waitForText(text)
        // Uses the first match; a failed scroll is ignored, so nodes outside a scrollable
        // container still work.
        return rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }
    }

    /** Opens the drawer and picks [tab]. */
    private fun openTab(tab: String) {
        // The client drawer button is described as "Menu"; the admin shell uses "Open menu".
        rule.onAllNodes(hasContentDescription("Menu"))[0].performClick()
        // Requiring a click action picks the drawer item rather than a plain label with the same
        // text.
        rule.onNode(hasText(tab) and hasClickAction()).performClick()
    }

    /**
     * at(n) is a fixed base instant plus n seconds, so at(2) sorts after at(1) in the newest-first
     * lists.
     */
    private fun at(seconds: Long) = Timestamp(Date(1_700_000_000_000 + seconds * 1000))

    // ── Tests ─────────────────────────────────────────────────────────────────

    @Test fun everyTabOpens() {
        val (_, email) = newClient()
        login(email)
        openTab("Projects"); rule.waitForText("No projects yet")
        openTab("Files"); rule.waitForText("No files yet")
        // Files has a Pending sub-tab, empty for a new client.
        node("Pending (0)").performClick(); rule.waitForText("No pending approvals")
        openTab("Inbox"); rule.waitForText("Message the studio"); rule.onNode(hasContentDescription("Back")).performClick()
        rule.waitForText("Payment Summary")
        openTab("Services"); rule.waitForText("No services yet"); rule.onNode(hasContentDescription("Back")).performClick()
        openTab("Settings"); rule.waitForText("Change password"); rule.onNode(hasContentDescription("Back")).performClick()
        openTab("Tasks"); rule.waitForText("No tasks yet")
    }

    @Test fun filesAwaitingApprovalAreApprovedAndRejected() {
        val (uid, email) = newClient()
        // Logo.png at at(2) is newer than Brochure.pdf at at(1), so it is the first file listed.
        put("files", "fa", FileItem("fa", "Logo.png", "png", clientId = uid, requiresApproval = true, uploadedAt = at(2)))
        put("files", "fb", FileItem("fb", "Brochure.pdf", "pdf", clientId = uid, requiresApproval = true, uploadedAt = at(1)))
        login(email)
        node("2 files awaiting your approval").performClick()
        node("Pending (2)").performClick()
        node("Approve").performClick()        // the newest first: Logo.png
        rule.waitForText("Pending (1)")
        node("Reject").performClick()
        rule.waitForText("No pending approvals")
        assertEquals(FileApprovalStatus.APPROVED, get<FileItem>("files", "fa").approvalStatus)
        assertEquals(FileApprovalStatus.REJECTED, get<FileItem>("files", "fb").approvalStatus)
    }

    @Test fun tasksWaitingOnTheClientAreMarkedDoneOrSentBack() {
        val (uid, email) = newClient()
        // Both tasks are in REVIEW waiting on the client, which puts them in front of the client
        // for an answer.
        put("tasks", "t1", ProjectTask("t1", clientId = uid, title = "Approve the logo", status = TaskStatus.REVIEW, waitingOn = "client", sortOrder = 1))
        put("tasks", "t2", ProjectTask("t2", clientId = uid, title = "Approve the copy", status = TaskStatus.REVIEW, waitingOn = "client", sortOrder = 2))
        login(email)
        node("Approve the logo").performClick()          // the home grid's card opens the dialog
        node("Mark Done").performClick()
        openTab("Tasks")
        node("Approve the copy").performClick()
        node("Request changes").performClick()
        // Send stays disabled until a comment has been typed.
        node("Send").assertIsNotEnabled()
        rule.type("Use the darker blue")
        node("Send").performClick()
        // Requesting changes moves the task to IN_PROGRESS and hands it back to the studio with
        // the client's comment.
        rule.waitForStore(10_000) { get<ProjectTask>("tasks", "t2").status == TaskStatus.IN_PROGRESS }
        assertEquals(TaskStatus.DONE, get<ProjectTask>("tasks", "t1").status)
        val sentBack = get<ProjectTask>("tasks", "t2")
        assertEquals("Use the darker blue", sentBack.clientComment)
        assertEquals("studio", sentBack.waitingOn)
        rule.waitForText("Your changes: Use the darker blue")
    }

    @Test fun twoFilesAndANoteAreSubmittedForReview() {
        drive = DriveStandIn().start().also { it.pointAppHere() }
        val (uid, email) = newClient(DRIVE_SETTINGS)
        put("tasks", "t1", ProjectTask("t1", clientId = uid, title = "Send your photos", status = TaskStatus.TODO))
        val dir = RuntimeEnvironment.getApplication().cacheDir
        // The two files differ in size and fill byte, so a swapped or truncated upload shows up in
        // the byte comparison.
        val one = File(dir, "photo-one.jpg").apply { writeBytes(ByteArray(70_000) { 1 }) }
        val two = File(dir, "photo-two.jpg").apply { writeBytes(ByteArray(5_000) { 2 }) }
        val app = login(email)
        openTab("Tasks")
        node("Submit for review").performClick()
        node("Submit").assertIsNotEnabled()
        node("Attach files (optional)").performClick()
        app.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            // A multi-file pick comes back as ClipData, one item per file, in the order one, two.
            val data = Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(one)).apply { addItem(ClipData.Item(Uri.fromFile(two))) } }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
        }
        // The button text reports how many files are attached.
        rule.waitForText("2 files selected — tap to add more")
        rule.type("Both final cuts")
        node("Submit").performClick()

        val vm = app.viewModel<ClientViewModel>()
        // The note goes with the last file, which also ends the upload state.
        rule.waitForStore(20_000) { vm.uploadState.value == UploadState.Success("photo-two.jpg") }
        val task = get<ProjectTask>("tasks", "t1")
        assertEquals(TaskStatus.REVIEW, task.status)
        assertEquals("studio", task.waitingOn)
        // The note is stored as the task's description.
        assertEquals("Both final cuts", task.description)
        val stored = drive!!.files().associateBy { it.name }
        assertArrayEquals(one.readBytes(), stored.getValue("photo-one.jpg").bytes)
        assertArrayEquals(two.readBytes(), stored.getValue("photo-two.jpg").bytes)
        rule.waitForText("✅ photo-two.jpg sent to studio")
    }

    @Test fun aFileOpensFromItsSheetAfterTheOpenFirstHint() {
        drive = DriveStandIn().start().also { it.pointAppHere() }
        val (uid, email) = newClient(DRIVE_SETTINGS)
        val ctx = RuntimeEnvironment.getApplication()
        // The repository is set up straight from a refresh token, so the test can upload notes.txt
        // to Drive before the client sees it.
        val repo = GoogleDriveRepository(ctx).apply { initWithRefreshToken("a", "b", "c") }
        val src = File(ctx.filesDir, "notes.txt").apply { writeText("final notes") }
        val id = runBlocking { repo.uploadLocalFile(src, "text/plain", "root").getOrThrow().fileId }
        // driveFileId links the Firestore file to the Drive upload that Open will download.
        put("files", "f1", FileItem("f1", "notes.txt", "txt", clientId = uid, driveFileId = id))
        login(email)
        openTab("Files")
        node("notes.txt").performClick()
        node("Save to Downloads").performClick()
        // Saving is refused until the file has been opened once.
        rule.waitForText("Open the file first, then save it.")
        node("Open").performClick()
        // The downloaded copy is looked up where FileDownloader caches it by Drive id and
        // extension.
        val cached = FileDownloader.cachedFile(ctx, id, "txt")
        // The start's notification-permission request comes first.
        rule.waitForStore(10_000) { shadowOf(ctx).nextStartedActivity?.action == Intent.ACTION_VIEW }
        // The cached copy must hold exactly what was uploaded.
        assertEquals("final notes", cached.readText())
    }

    @Test fun quotesAreAcceptedAndDeclined() {
        val (uid, email) = newClient()
        // Website at at(2) is the newer quote, so its Accept button comes first.
        put("quotes", "q1", Quote("q1", "Website", clientId = uid, amount = 1200.0, createdAt = at(2)))
        put("quotes", "q2", Quote("q2", "Animation", clientId = uid, amount = 800.0, createdAt = at(1)))
        login(email)
        // Waits for the quotes section before its buttons are clicked.
        node("QUOTES AWAITING YOUR ANSWER")
        node("Accept").performClick()         // the newest first: Website
        rule.waitForStore(10_000) { get<Quote>("quotes", "q1").status == QuoteStatus.ACCEPTED }
        node("Decline").performClick()
        rule.waitForStore(10_000) { get<Quote>("quotes", "q2").status == QuoteStatus.DECLINED }
        openTab("Services")
        // The accepted quote then appears under Services' Approved Quotations.
        rule.waitForText("Approved Quotations")
        rule.waitForText("Website")
    }

    @Test fun aMessageFromTheInboxReachesTheStudio() {
        val (uid, email) = newClient()
        login(email)
        openTab("Inbox")
        rule.type("Hello studio")
        rule.onNode(hasContentDescription("Send")).performClick()
        rule.waitForStore(10_000) {
            // Messages are found by the client's admin thread id, the same id the admin side
            // computes.
            runBlocking { db.collection("messages").whereEqualTo("threadId", adminThread(uid)).get().await() }
                .documents.any { it.toObject(Message::class.java)!!.text == "Hello studio" }
        }
        rule.waitForText("Hello studio")
    }

    @Test fun aFileInAMessageOpensItInFiles() {
        val (uid, email) = newClient()
        put("files", "f1", FileItem("f1", "Storyboard.pdf", "pdf", clientId = uid, driveFileId = "d1"))
        // The message's fileId "d1" matches the file's driveFileId, which is how tapping it finds
        // the file in Files.
        put("messages", "m1", Message("m1", adminThread(uid), "admin", "Studio", "Here it is", fileId = "d1", fileName = "Storyboard.pdf"))
        login(email)
        openTab("Inbox")
        node("Storyboard.pdf").performClick()
        // Files' Pending sub-tab label shows the tap landed on the Files tab.
        rule.waitForText("Pending (0)")
        rule.waitForText("Storyboard.pdf")
    }

    @Test fun passwordChangeNeedsAMatchingConfirmationAndIsAskedForNextTime() {
        val (uid, email) = newClient()
        login(email)
        openTab("Settings")
        rule.type("newpass1", index = 0)
        node("Update password").assertIsNotEnabled()    // a blank confirmation never matches
        rule.type("newpass2", index = 1)
        rule.waitForText("Passwords do not match")
        node("Update password").assertIsNotEnabled()
        // The second field is the confirmation; replacing its text makes it match the new
        // password.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("newpass1")
        node("Update password").assertIsEnabled().performClick()
        rule.waitForText("✓ Password updated")
        // A successful update sets hasPassword, so the next login asks for the password.
        assertTrue(get<AppUser>("users", uid).hasPassword)

        rule.onNode(hasContentDescription("Back")).performClick()
        openTab("Home")
        // The client home has its own Log out button, found by content description.
        rule.onAllNodes(hasContentDescription("Log out"))[0].performClick()
        rule.waitForText("Welcome back")
        rule.enterLogin(email)
        rule.waitForText("Enter your password to sign in as $email")
        rule.type("newpass1")
        node("Sign In →").performClick()
        rule.waitForText("Payment Summary", timeoutMillis = 25_000)
    }

    @Test fun demoLoginShowsTheDemoData() {
        resetBackends()
        // The demo data is shown with no seeding, as shown by the texts waited for below.
        login("demo")
        rule.waitForText("Q3 Content Package")
        openTab("Files")
        rule.waitForText("Brand_Style_Guide_v2.pdf")
        rule.waitForText("Quote PDFs")
        openTab("Projects")
        rule.waitForText("Social Media Kit")
    }

    @Test fun newFilesAndMessagesPostNotifications() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (uid, email) = newClient()
        val app = login(email)
        val vm = app.viewModel<ClientViewModel>()
        // Waits until the view model's previous counts start at 0, so the file and message put
        // next are counted as new and notified.
        rule.waitForStore(10_000) { vm.prevFileCount == 0 && vm.prevMessageCount == 0 }
        put("files", "f1", FileItem("f1", "Cut_v1.mp4", "mp4", clientId = uid))
        put("messages", "m1", Message("m1", adminThread(uid), "admin", "Studio", "New cut is up"))
        val nm = shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // At least one notification for the file and one for the message.
        rule.waitForStore(10_000) { nm.allNotifications.size >= 2 }
        // "android.title" is the key of a notification's title in its extras.
        val titles = nm.allNotifications.map { it.extras.getString("android.title") }
        assertTrue("📎 New file from the studio" in titles)
        assertTrue(titles.any { it!!.startsWith("💬 New message") })
    }

    @Test fun anAdminViewsAClientsPortalAndExits() {
        val (uid, _) = newClient()
        put("projects", "p1", Project("p1", "Launch film", clientId = uid, clientName = "Ada Client"))
        val app = launchApp()
        rule.loginAdmin()
        // Role.Tab keeps the dashboard's "Clients" card from matching.
        val clientsTab = hasText("Clients") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        rule.waitUntil(25_000) { rule.onAllNodes(clientsTab).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(clientsTab).performClick()
        // The demo client is listed first; Ada's card is the last.
        rule.waitUntil(15_000) { runCatching { rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("Ada Client")) }.isSuccess }
        // onLast picks Ada's button, because the demo client's card also has one.
        rule.onAllNodesWithText("View as Client").onLast().apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForText("Viewing as Ada Client", timeoutMillis = 20_000)
        val client = app.viewModel<ClientViewModel>()
        // adminViewAsMode is set while the admin browses as the client and is cleared by Exit.
        assertTrue(client.adminViewAsMode.value)
        openTab("Projects")
        rule.waitForText("Launch film")
        node("Exit").performClick()
        rule.waitForText("View as Client")
        assertFalse(client.adminViewAsMode.value)
    }
}

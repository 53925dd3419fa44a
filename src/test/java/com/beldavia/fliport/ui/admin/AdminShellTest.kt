/*
 * End-to-end Robolectric tests of the admin shell, each driven through the Compose UI the way an
 * admin would use it. Each test first calls resetBackends, or startDriveAndReset when it uploads
 * to Drive. It then seeds Firestore documents with put or seedClient, signs in through
 * openAdminShell and acts on screen. Results are checked in the store through docs, status or the
 * AdminViewModel, not only on screen. closeApps runs after every test, so each test launches its
 * own app.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.beldavia.fliport.AppRule
import com.beldavia.fliport.clickText
import com.beldavia.fliport.closeApps
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.db
import com.beldavia.fliport.docs
import com.beldavia.fliport.enterLogin
import com.beldavia.fliport.hasNode
import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.put
import com.beldavia.fliport.resetBackends
import com.beldavia.fliport.type
import com.beldavia.fliport.viewModel
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.waitForStore
import com.beldavia.fliport.waitForText
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminShellTest {

    /**
     * An empty compose rule starts no activity itself; every test launches the app through
     * openAdminShell and gets back the scenario it needs for Back presses and view-model access.
     */
    @get:Rule val rule: AppRule = createEmptyComposeRule()

    /**
     * JUnit runs this after failing tests too, so a failed test does not leave its activity
     * running into the next one.
     */
    @After fun close() = closeApps()

    /**
     * Reads the status field of the users document with this id, or null when no such document
     * exists; the delete test relies on that null to see the client gone.
     */
    private fun status(uid: String) = docs("users").firstOrNull { it.id == uid }?.getString("status")

    /** Clicks the last node with [text]: the demo client's card comes first in the clients list. */
    private fun clickLast(text: String) {
        // Waiting first means the click does not fail while the clients list is still loading.
        rule.waitForText(text)
        // Only clickable nodes count, so plain labels with the same text are skipped. A failed
        // scroll is ignored, so a node outside any scrollable container can still be clicked.
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Requires selected state and Role.Tab together, so the home dashboard's "Clients" or "Files"
     * labels cannot satisfy the wait; only the bottom-bar tab being active does.
     */
    private fun waitForSelectedTab(label: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(label) and isSelected() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Walks every bottom tab and every drawer entry, then logs out, to prove each destination
     * opens.
     */
    @Test fun shellOpensEveryTabAndDrawerEntry() {
        resetBackends()
        val scenario = rule.openAdminShell()
        // Each pair is a tab label and text that tab shows. The text is matched as a substring, so
        // "Active (" matches the Clients tab's count, whatever the number.
        for ((tab, shows) in listOf("Clients" to "Active (", "Projects" to "New project", "Files" to "Upload",
            "Inbox" to "No conversations yet", "Home" to "Welcome back")) {
            rule.openTab(tab)
            rule.waitForText(shows, substring = true)
        }
        for (entry in listOf("Quotes", "Services", "Settings")) {
            // The drawer is reopened for each entry, because opening an entry leaves the shell.
            rule.clickDescription("Open menu")
            rule.clickText(entry)
            // The drawer's screens are other routes: the shell leaves, and Back brings it again.
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isEmpty() }
            // Back is sent through the activity's dispatcher, which is what a system Back press
            // reaches.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.clickDescription("Open menu")
        rule.clickText("Log out")
        rule.waitForText("Welcome back")
    }

    /**
     * Checks each dashboard card's number against the seeded documents, then the client filter
     * chips on the files list.
     */
    @Test fun dashboardCountsMatchTheStoreAndTheChipsFilterFiles() {
        resetBackends()
        val ada = seedClient("Ada Lane")
        val ben = seedClient("Ben Moss")
        // Only f1 needs approval, so Pending files should read 1. Likewise only q1 is AWAITING, so
        // Open quotes is 1, while q2 is ACCEPTED and not counted.
        put("files", "f1", FileItem(id = "f1", name = "ada-brief.pdf", ext = "pdf", clientId = ada.id, requiresApproval = true))
        put("files", "f2", FileItem(id = "f2", name = "ben-logo.png", ext = "png", clientId = ben.id))
        put("quotes", "q1", Quote(id = "q1", title = "Open", clientId = ada.id, status = QuoteStatus.AWAITING))
        put("quotes", "q2", Quote(id = "q2", title = "Done", clientId = ben.id, status = QuoteStatus.ACCEPTED))
        put("projects", "p1", Project(id = "p1", title = "Film", clientId = ada.id, clientName = ada.name))
        rule.openAdminShell()

        // The debug build lists the demo client beside the two stored ones.
        fun stat(label: String, value: String) = rule.waitUntil(10_000) {
            // The label and the value must sit on one clickable node, so the number is read from
            // the card that carries that label and not from another card.
            rule.onAllNodes(hasText(label) and hasText(value) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        stat("Clients", "3")
        stat("Pending files", "1")
        stat("Open quotes", "1")
        stat("Active projects", "1")

        // Scrolls down to the file list so that its filter chips are composed before the chip is
        // clicked.
        rule.scrollListTo("ben-logo.png")
        // Client filter chips carry Role.Checkbox, which sets them apart from Ada's name elsewhere
        // on the dashboard. Selecting Ada's chip should leave only ada-brief.pdf.
        rule.onNode(hasText(ada.name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        rule.waitUntil(5_000) { !rule.hasNode("ben-logo.png") }
        assertTrue(rule.hasNode("ada-brief.pdf"))
        // "All" clears the client filter, bringing Ben's file back.
        rule.clickText("All")
        rule.waitForText("ben-logo.png")
        // Once the chosen client's files are gone, the chips hide and every file shows again.
        rule.onNode(hasText(ada.name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        rule.waitUntil(5_000) { !rule.hasNode("ben-logo.png") }
        // The file is deleted straight in Firestore, bypassing the UI, so the dashboard must react
        // to a live store change.
        runBlocking { db.collection("files").document("f1").delete().await() }
        rule.waitForText("ben-logo.png")

        // Inside the shell, the Pending files card opens the Files tab.
        rule.onNode(hasText("Pending files") and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
        waitForSelectedTab("Files")
    }

    /**
     * Runs a client's whole admin lifecycle on one card: suspend, reactivate, password reset, and
     * delete together with related data.
     */
    @Test fun clientIsSuspendedReactivatedResetAndDeletedWithItsData() {
        resetBackends()
        val cara = seedClient("Cara Dunn")
        // A reset e-mail goes only to an existing sign-in account.
        runBlocking { FirebaseAuth.getInstance().createUserWithEmailAndPassword(cara.email, "secret1").await() }
        // A project and a file owned by Cara are seeded so the "related data" option has something
        // to remove.
        put("projects", "pc", Project(id = "pc", title = "Cara site", clientId = cara.id, clientName = cara.name))
        put("files", "fc", FileItem(id = "fc", name = "cara.pdf", clientId = cara.id))
        val scenario = rule.openAdminShell()
        // After openAdminShell the shell is on its home tab; the Clients tab holds the client
        // cards with the action buttons.
        rule.openTab("Clients")

        rule.scrollListTo(cara.email)
        // clickLast picks Cara's button, because the demo client's card also has one and comes
        // first.
        clickLast("Suspend")
        // waitForStore polls until the users document shows the new status, since the write is
        // asynchronous.
        rule.waitForStore(5_000) { status(cara.id) == "SUSPENDED" }
        clickLast("Activate")
        rule.waitForStore(5_000) { status(cara.id) == "ACTIVE" }

        clickLast("Reset Password")
        // The reset button only opens a dialog; the e-mail is sent from the dialog's confirm
        // button.
        rule.clickInOverlay("Send Reset Email")
        // Success is read from the auth instance's sentPasswordResetEmails list.
        rule.waitForStore(5_000) { cara.email in FirebaseAuth.getInstance().sentPasswordResetEmails }

        clickLast("Delete Client")
        // A client listed above Cara arrives while her dialog is open: the dialog stays hers.
        val abe = AppUser(id = "b${System.nanoTime()}", name = "Abe Moss", email = "abe@example.com", status = UserStatus.ACTIVE)
        put("users", abe.id, abe)
        // The wait covers the view model's client list, so the shift has happened before the
        // dialog is confirmed.
        rule.waitUntil(5_000) { scenario.viewModel<AdminViewModel>().clients.value.any { it.id == abe.id } }
        rule.waitForIdle()
        rule.clickInOverlay("Also delete all related data")
        rule.clickInOverlay("Delete")
        // A null status means Cara's users document no longer exists.
        rule.waitForStore(5_000) { status(cara.id) == null }
        // Abe still being ACTIVE shows the delete acted on Cara and not on the client now at her
        // old position.
        assertEquals("ACTIVE", status(abe.id))
        // Only Cara owned projects or files in this fresh store, so both collections must be empty
        // after a cascading delete.
        assertTrue(docs("projects").isEmpty() && docs("files").isEmpty())
    }

    /**
     * Approves one access request with a temporary password, rejects the other, then signs in as
     * the approved client.
     */
    @Test fun accessRequestIsApprovedWithATemporaryPasswordAndAnotherRejected() {
        resetBackends()
        val n = System.nanoTime()
        // Dora's createdAt of 2,000 s is later than Eve's 1,000 s. The first Approve button
        // clicked below is expected to be Dora's, so requests are listed newest first.
        val dora = AccessRequest(id = "r1", name = "Dora Kim", email = "dora$n@example.com", createdAt = Timestamp(2_000, 0))
        val eve = AccessRequest(id = "r2", name = "Eve Park", email = "eve$n@example.com", createdAt = Timestamp(1_000, 0))
        put("access_requests", dora.id, dora)
        put("access_requests", eve.id, eve)
        rule.openAdminShell()
        // The home tab's access-requests card opens the Clients tab.
        rule.clickText("2 pending access requests")
        waitForSelectedTab("Clients")
        // Clients has a sub-tab for requests, labelled with the same count.
        rule.clickText("Requests (2)")

        rule.waitForText("Dora Kim")
        rule.onAllNodes(hasText("Approve") and hasClickAction())[0].performClick()
        // The approve dialog asks for the temporary password before its own Approve button
        // confirms.
        rule.type("temp123")
        rule.clickInOverlay("Approve")
        // Requests use a lowercase status ("approved"), while the users document created for Dora
        // uses UserStatus names ("ACTIVE").
        rule.waitForStore(5_000) { docs("access_requests").first { it.id == "r1" }.getString("status") == "approved" }
        assertTrue(docs("users").any { it.getString("email") == dora.email && it.getString("status") == "ACTIVE" })
        // Creating Dora's account leaves this device signed in as before.
        assertNull(FirebaseAuth.getInstance().currentUser)

        // Once Dora's approved request has left the list, the only Reject button left is Eve's.
        rule.waitUntil(5_000) { !rule.hasNode("Dora Kim") }
        rule.clickText("Reject")
        rule.waitForStore(5_000) { docs("access_requests").first { it.id == "r2" }.getString("status") == "rejected" }

        // The approved client is asked for a password, and the temporary one opens the portal.
        rule.openTab("Home")
        rule.clickDescription("Open menu")
        rule.clickText("Log out")
        // This device is not signed in as Dora, so her e-mail leads to the password step, where
        // the temporary password is typed.
        rule.enterLogin(dora.email)
        rule.waitForText("Enter your password to sign in as ${dora.email}")
        rule.type("temp123")
        rule.clickText("Sign In →")
        // The portal's home can take long to load under Robolectric, so this wait is given 25 s.
        rule.waitForText("Payment Summary", timeoutMillis = 25_000)
    }

    /**
     * Opens a client's thread from the admin inbox, replies with text and a file, then follows the
     * file message to the Files tab.
     */
    @Test fun inboxOpensAThreadWhoseChatSendsTextAndFiles() {
        val drive = startDriveAndReset()
        // The try/finally stops the Drive server even when an assertion fails.
        try {
            val finn = seedClient("Finn Roe")
            val repo = FirebaseRepository()
            // The thread id comes from the fixed "admin" id and the client's id, the same rule the
            // client side uses.
            val threadId = repo.threadId("admin", finn.id)
            // The message is sent as Finn, so it counts as unread for the admin.
            runBlocking { repo.sendMessage(Message(threadId = threadId, senderId = finn.id, senderName = finn.name, text = "Hello studio")) }
            val scenario = rule.openAdminShell()
            rule.openTab("Inbox")
            rule.clickText(finn.name)

            rule.waitForText("Hello studio")
            // Opening the thread must reset its unreadCount to 0. It is the only thread after the
            // reset.
            rule.waitForStore(5_000) { (docs("threads").single().get("unreadCount") as Number).toInt() == 0 }
            rule.type("Hi Finn")
            rule.clickDescription("Send")
            // Admin replies are stored with senderId "admin".
            rule.waitForStore(5_000) { docs("messages").any { it.getString("text") == "Hi Finn" && it.getString("senderId") == "admin" } }
            rule.waitForText("Hi Finn")

            rule.clickDescription("Attach file")
            // pickFile answers the picker the attach button opened. tempFile fills notes.txt with
            // "hello notes.txt", which is checked below.
            scenario.pickFile(tempFile("notes.txt"))
            rule.waitForText("Uploading notes.txt…")
            // Robolectric only records a service start, so the started upload service is run here
            // by hand; otherwise the upload would never happen.
            rule.runStartedUploadService()
            rule.waitForStore(10_000) { docs("messages").any { it.getString("fileName") == "notes.txt" } }
            val stored = drive.files().single { it.name == "notes.txt" }
            // The file must sit in a Drive folder named after the client, so its only parent is
            // that folder's id.
            assertEquals(listOf(drive.files().single { it.name == finn.name }.id), stored.parents)
            assertEquals("hello notes.txt", String(stored.bytes))

            // A tapped file message highlights that file in the shell's Files tab.
            rule.clickText("notes.txt")
            // highlightFileId holds the Drive id of the tapped file, the same id as the stored
            // upload.
            rule.waitForStore(10_000) { scenario.viewModel<AdminViewModel>().highlightFileId.value == stored.id }
            waitForSelectedTab("Files")
            rule.waitForText("notes.txt")
        } finally {
            drive.stop()
        }
    }
}

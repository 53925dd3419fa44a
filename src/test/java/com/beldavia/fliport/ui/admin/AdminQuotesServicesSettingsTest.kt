/*
 * Compose UI tests that launch MainActivity, sign in as admin and work through the quotes,
 * services and settings screens reached from the drawer. Results are checked in Firestore, in the
 * DriveStandIn server's files, in stored preferences and on screen. PdfDocument is shadowed by
 * PdfDocumentStandIn, and the Drive server started for each test instance is stopped after the
 * test, once the apps are closed. The private helpers first wait a bounded time for a matching
 * node and then act on the first match, because screens and data arrive asynchronously.
 */
package com.beldavia.fliport.ui.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.beldavia.fliport.AppRule
import com.beldavia.fliport.DRIVE_SETTINGS
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.clickText
import com.beldavia.fliport.closeApps
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.db
import com.beldavia.fliport.hasNode
import com.beldavia.fliport.launchApp
import com.beldavia.fliport.loginAdmin
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.put
import com.beldavia.fliport.resetBackends
import com.beldavia.fliport.util.FirebaseConfigStore
import com.beldavia.fliport.viewModel
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.waitForStore
import com.beldavia.fliport.waitForText
import kotlinx.coroutines.flow.first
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
import org.robolectric.annotation.Config
import standin.DriveStandIn
import java.io.File

/** From MainActivity: quotes (with PDF to Drive), the services catalogue and settings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfDocumentStandIn::class])
class AdminQuotesServicesSettingsTest {

    /**
     * The rule starts no activity; openFromDrawer launches MainActivity in each test.
     */
    @get:Rule val rule: AppRule = createEmptyComposeRule()

    /**
     * Started when the test instance is built, so the server is up before the test body runs.
     */
    private val drive = DriveStandIn().start().also { it.pointAppHere() }
    /**
     * Runs after every test, failed ones included.
     */
    @After fun stop() {
        closeApps()
        drive.stop()
    }

    // ── Helpers ──

    private fun connected() = resetBackends(DRIVE_SETTINGS)

    /**
     * Reads the whole collection straight from Firestore, blocking the test thread; documents for
     * which toObject gives null are skipped.
     */
    private fun <T> all(collection: String, type: Class<T>): List<T> =
        runBlocking { db.collection(collection).get().await().documents.mapNotNull { it.toObject(type) } }

    /**
     * Every store wait in this class polls for up to 15 seconds.
     */
    private fun until(condition: () -> Boolean) = rule.waitForStore(15_000, condition)

    /** Signs in as the admin and opens [entry] from the shell's drawer. */
    private fun openFromDrawer(entry: String, login: Boolean = true): ActivityScenario<MainActivity> {
        val scenario = launchApp()
        if (login) rule.loginAdmin()
        // Up to 20 seconds covers signing in and the shell's first composition before the menu
        // button exists.
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Open menu")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Open menu"))[0].performClick()
        rule.clickText(entry)
        return scenario
    }

    /**
     * Waits up to 10 seconds for a node with this description, then clicks the first one.
     */
    private fun click(description: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(description))[0].performClick()
    }

    /** Clicks the clickable node showing [text] (a button, not a title with the same words). */
    private fun clickButton(text: String) {
        // After the wait, runCatching lets the click go ahead when performScrollTo fails, as it
        // does for a node with no scrollable container.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // Through the button's click action: a snackbar may cover it at the bottom of the screen.
        rule.onAllNodes(hasText(text) and hasClickAction())[0].apply { runCatching { performScrollTo() } }
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Replaces the text of the (first) field labelled [label]. */
    private fun field(label: String, text: String) {
        // Substring matching finds the field by its label among its texts, and
        // performTextReplacement then swaps the whole current value for the new text.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }

    /**
     * nanoTime keeps the client's id and email unique, while the services get the fixed ids s1 and
     * s2 and the prices 1500 and 800 that the quote checks rely on.
     */
    private fun seedClientAndServices(): AppUser {
        val client = AppUser(id = "c${System.nanoTime()}", name = "Ada Client", email = "ada${System.nanoTime()}@example.com", status = UserStatus.ACTIVE)
        put("users", client.id, client)
        put("services", "s1", Service(id = "s1", title = "Logo Sting", priceFrom = 1500.0))
        put("services", "s2", Service(id = "s2", title = "Web Page", priceFrom = 800.0))
        return client
    }

    /** Picks [title] in the first line that has no service yet. */
    private fun pickService(title: String) {
        // A line's Select service text is replaced once a service is chosen, so index 0 lands on
        // the next empty line.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Select service")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("Select service"))[0].apply { runCatching { performScrollTo() } }.performClick()
        // Matching by substring, as the option's text may hold more than the title.
        rule.clickText(title, substring = true)
    }

    /**
     * Passes substring to both the wait and the node lookup, unlike the shared clickText.
     */
    private fun AppRule.clickText(text: String, substring: Boolean) {
        waitForText(text, substring)
        onAllNodes(hasText(text, substring))[0].performClick()
    }

    // ── Quotes ──

    @Test fun quoteWithTwoServiceLinesIsCreatedForTheClientAndItsPdfGoesToDrive() {
        connected()
        val client = seedClientAndServices()
        openFromDrawer("Quotes")
        click("New quote")
        field("Quote title *", "Launch film")
        // The name is typed in lower case, yet the quote is linked to the seeded client, as the
        // clientId check below shows.
        field("Client name *", "ada client")
        field("Expires *", "31 Jan 2027")
        pickService("Logo Sting")
        field("Qty", "2")
        clickButton("Add Another Line Item")
        pickService("Web Page")
        // The total shown is 2 × 1500 for the first line plus 1 × 800 for the second, 3800.
        rule.waitForText("K 3,800")
        clickButton("Create Quote")

        until { all("quotes", Quote::class.java).isNotEmpty() }
        val quote = all("quotes", Quote::class.java).single()
        assertEquals(client.id, quote.clientId)
        assertEquals(3800.0, quote.amount, 0.0)
        // Lines keep their order and map back to the seeded service ids with their quantities.
        assertEquals(listOf("s1" to 2, "s2" to 1), quote.lines.map { it.serviceId to it.quantity })

        // A new quote shows AWAITING, and choosing ACCEPTED from its menu updates the document.
        rule.clickText("AWAITING")
        rule.clickText("ACCEPTED")
        until { all("quotes", Quote::class.java).single().status == QuoteStatus.ACCEPTED }

        clickButton("Save PDF to Drive")
        until { all("quotes", Quote::class.java).single().pdfDriveFileId.isNotEmpty() }
        // The PDF is written to the cache directory as quote_ followed by the quote id, where the
        // test reads it back.
        val pdf = File(RuntimeEnvironment.getApplication().cacheDir, "quote_${quote.id}.pdf")
        // ASCII decoding is enough to find the header and the plain strings checked below.
        val text = pdf.readText(Charsets.US_ASCII)
        assertTrue(text.startsWith("%PDF"))
        // Each string is also the assertion message, so a failure names the missing text.
        listOf("Fliport Studio", "Launch film", "Client: ada client", "Logo Sting", "K 3,800").forEach { assertTrue(it, it in text) }
        val stored = drive.file(all("quotes", Quote::class.java).single().pdfDriveFileId)!!
        // The Drive file under the stored pdfDriveFileId holds the same bytes as the local PDF.
        assertArrayEquals(pdf.readBytes(), stored.bytes)
        rule.waitForText("PDF saved to Drive")
    }

    @Test fun quoteWithoutAKnownClientOrAPricedLineCannotBeCreated() {
        connected()
        seedClientAndServices()
        openFromDrawer("Quotes")
        click("New quote")
        field("Quote title *", "Teaser")
        field("Expires *", "1 Feb 2027")
        field("Client name *", "Ada Client")
        // Disabled even with a known client, since no line item has a service yet.
        rule.onNode(hasText("Create Quote") and hasClickAction()).assertIsNotEnabled()   // no lines
        pickService("Web Page")
        // A name matching no client disables the button again, even with a priced line.
        field("Client name *", "Nobody Known")
        rule.onNode(hasText("Create Quote") and hasClickAction()).assertIsNotEnabled()   // no client
        field("Client name *", "Ada Client")
        // A known client and one priced line are enough to enable creation.
        rule.onNode(hasText("Create Quote") and hasClickAction()).assertIsEnabled()
    }

    // ── Services ──

    @Test fun serviceIsAddedWithAPickedImageEditedKeepingItAndDeleted() {
        connected()
        val app = openFromDrawer("Services")
        // A four-byte file, found later in Drive by its exact content.
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "reel.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        click("Add service")
        rule.clickText("Add photo")
        // The photo picker is launched for a result, which the test answers through the activity's
        // shadow with the file's URI.
        app.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        field("Service title *", "Showreel")
        field("Starting price (K) *", "1200")
        clickButton("Add Service")

        until { all("services", Service::class.java).isNotEmpty() }
        val added = all("services", Service::class.java).single()
        val upload = drive.files().single { it.bytes.contentEquals(byteArrayOf(1, 2, 3, 4)) }
        // The stored imageUrl is the Drive thumbnail address built from the uploaded file's id.
        assertEquals("https://drive.google.com/thumbnail?id=${upload.id}&sz=w600", added.imageUrl)
        assertEquals(listOf("root"), drive.file(upload.parents.single())!!.parents)   // in <root>/Services

        rule.waitForText("Showreel")
        click("Edit")
        field("Service title *", "Showreel Pro")
        clickButton("Save Changes")
        until { all("services", Service::class.java).single().title == "Showreel Pro" }
        // Editing only the title leaves every other field as it was, imageUrl included.
        assertEquals(added.copy(title = "Showreel Pro"), all("services", Service::class.java).single())

        rule.waitForText("Showreel Pro")
        click("Delete")
        rule.waitForText("Delete service?")
        // clickButton picks the dialog's clickable Delete rather than other text with the same
        // word.
        clickButton("Delete")
        until { all("services", Service::class.java).isEmpty() }

        // Without Drive the image upload fails, and the error shows in the snackbar.
        app.viewModel<AdminViewModel>().disconnectDrive()
        click("Add service")
        rule.clickText("Add photo")
        app.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        field("Service title *", "Offline")
        clickButton("Add Service")
        rule.waitForText("Upload failed: Google Drive not connected")
        // A failed image upload adds no service.
        assertTrue(all("services", Service::class.java).isEmpty())
    }

    // ── Settings ──

    @Test fun settingsConnectDriveSurviveARestartAndDisconnect() {
        // Reset without DRIVE_SETTINGS, so Drive starts unconnected.
        resetBackends()
        val first = openFromDrawer("Settings")
        val vm = first.viewModel<AdminViewModel>()
        assertFalse(vm.drive.isReady())
        field("Studio name", "Nova Studio")
        // The same credentials JSON the connected tests use.
        field("Credentials JSON", DRIVE_SETTINGS.driveCredentialsJson)
        // The URL form should be saved as its folder id, which is checked below.
        field("Root folder ID or URL", "https://drive.google.com/drive/folders/AbC_1-x?usp=sharing")
        clickButton("Save Settings")
        field("Project ID", "nova-app")
        field("Server key (FCM)", "key-1")
        clickButton("Save Firebase Config")

        val prefs = PreferencesRepository(RuntimeEnvironment.getApplication())
        // Polls the stored settings until the URL has been reduced to the folder id.
        until { runBlocking { prefs.adminSettings.first() }.driveRootFolderId == "AbC_1-x" }
        assertEquals("Nova Studio", runBlocking { prefs.adminSettings.first() }.studioName)
        until { vm.drive.isReady() }
        // A successful folder call shows the connection works, not just that isReady is set, and
        // tokensIssued shows the server gave out a token.
        assertTrue(runBlocking { vm.drive.getOrCreateClientFolder("Probe", "AbC_1-x") }.isSuccess)
        assertTrue(drive.tokensIssued() > 0)
        // loadFirebaseConfig gives back the values saved in the Firebase section.
        assertEquals(FirebaseConfigStore.FirebaseConfig(projectId = "nova-app", serverKey = "key-1"), vm.loadFirebaseConfig())

        // A new activity restores the session and, from the stored settings, the Drive connection.
        first.close()
        // login = false: the saved session must be restored without signing in again.
        val second = openFromDrawer("Settings", login = false)
        val vm2 = second.viewModel<AdminViewModel>()
        until { vm2.drive.isReady() }
        // The saved root folder id and studio name are shown again in the form.
        rule.waitForText("AbC_1-x")
        assertTrue(rule.hasNode("Nova Studio"))

        clickButton("Disconnect Drive")
        // Checked at once, with no wait, so the disconnect must take effect immediately.
        assertFalse(vm2.drive.isReady())
        rule.waitForText("Not connected")

        clickButton("Log Out")
        // Logging out leads back to the sign-in screen.
        rule.waitForText("Welcome back")
    }
}

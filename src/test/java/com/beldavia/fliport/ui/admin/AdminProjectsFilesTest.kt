/*
 * Compose UI tests of the admin shell's Projects and Files tabs under Robolectric. Each test
 * resets the backends, either directly or through startDriveAndReset, seeds clients and documents,
 * and drives the screens through the shared AppRule helpers. Results are checked by polling
 * Firestore documents with waitForStore and by reading the Drive server's files, the posted
 * notifications and the activities started through Robolectric shadows. Any Drive server started
 * by a test is stopped in a finally block, so a failed assertion does not leave it running.
 */
package com.beldavia.fliport.ui.admin

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.beldavia.fliport.AppRule
import com.beldavia.fliport.clickText
import com.beldavia.fliport.closeApps
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.docs
import com.beldavia.fliport.hasNode
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.put
import com.beldavia.fliport.resetBackends
import com.beldavia.fliport.type
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.util.UploadForegroundService
import com.beldavia.fliport.viewModel
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.UploadState
import com.beldavia.fliport.waitForStore
import com.beldavia.fliport.waitForText
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class AdminProjectsFilesTest {

    /**
     * The rule launches no activity itself; each test opens the app through openAdminShell.
     */
    @get:Rule val rule: AppRule = createEmptyComposeRule()

    /**
     * closeApps runs after every test, whether it passed or failed.
     */
    @After fun close() = closeApps()

    /**
     * Gives null once the project document is gone, which the delete step waits for.
     */
    private fun project(id: String) = docs("projects").firstOrNull { it.id == id }

    /**
     * Reads titles from the Robolectric shadow of NotificationManager, covering every notification
     * posted so far; a notification without a title maps to the text null instead of throwing.
     */
    private fun notificationTitles() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @Test fun projectIsCreatedEditedPinnedAndDeleted() {
        resetBackends()
        val gus = seedClient("Gus Hale")
        rule.openAdminShell()
        rule.openTab("Projects")

        rule.clickDescription("New project")
        rule.type("Brand film")
        rule.clickInOverlay("Choose Client")
        rule.clickInOverlay(gus.name)
        rule.clickInOverlay("Save")
        // The write is asynchronous, so the test polls for up to 5 seconds for a project that has
        // both the typed title and the chosen client's id.
        rule.waitForStore(5_000) { docs("projects").any { it.getString("title") == "Brand film" && it.getString("clientId") == gus.id } }
        // single() fails unless this is the only project document.
        val id = docs("projects").single().id
        rule.waitForText("Brand film")

        rule.clickDescription("Edit")
        rule.type("Brand film v2")
        rule.clickInOverlay("Save")
        rule.waitForStore(5_000) { project(id)?.getString("title") == "Brand film v2" }
        rule.waitForText("Brand film v2")

        rule.clickDescription("Pin")
        // Pinning is checked both in the store and by the button's description changing to Unpin.
        rule.waitForStore(5_000) { project(id)?.get("pinned") == true }
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Unpin")).fetchSemanticsNodes().isNotEmpty() }

        rule.clickDescription("Delete")
        // The first Delete opens a confirmation, and the one in the overlay confirms it.
        rule.clickInOverlay("Delete")
        rule.waitForStore(5_000) { project(id) == null }
        rule.waitUntil(5_000) { !rule.hasNode("Brand film v2") }
    }

    @Test fun presetTaskWithAPickedFileLandsInTheClientsFolderAndItsStatusChanges() {
        val drive = startDriveAndReset()
        try {
            val hana = seedClient("Hana Cole")
            put("projects", "ph", Project(id = "ph", title = "Hana site", clientId = hana.id, clientName = hana.name))
            val scenario = rule.openAdminShell()
            rule.openTab("Projects")
            // The title itself: the card's centre may fall on its pin button.
            rule.waitForText("Hana site")
            // With useUnmergedTree the text node itself is found rather than the merged card, and
            // the first match is clicked.
            rule.onAllNodesWithText("Hana site", useUnmergedTree = true)[0].performClick()
            // Both preset tasks go through the same steps: open the add-task sheet, choose the
            // preset, attach a file through the activity's picker, wait for its name to appear,
            // then send.
            fun sendPresetWithFile(preset: String, fileName: String) {
                rule.clickDescription("Add task")
                rule.clickText(preset)
                rule.clickText("Attach file (optional)")
                scenario.pickFile(tempFile(fileName))
                rule.waitForText(fileName)
                rule.clickText("Send to client")
            }

            sendPresetWithFile("Design Approval", "mock.png")

            // A longer wait than elsewhere, as this step includes uploading the file to Drive
            // before the task document carries its name.
            rule.waitForStore(15_000) { docs("tasks").any { it.getString("attachedFileName") == "mock.png" } }
            val task = docs("tasks").single().toObject(ProjectTask::class.java)!!
            assertEquals("Design Approval", task.title)
            // The description is the one TASK_PRESET_DESCRIPTIONS maps to the chosen preset title.
            assertEquals(TASK_PRESET_DESCRIPTIONS.getValue("Design Approval"), task.description)
            assertEquals("ph", task.projectId)
            // A preset task sent with a file starts in REVIEW.
            assertEquals(TaskStatus.REVIEW, task.status)
            assertTrue(task.attachedFileUrl.isNotEmpty())
            val stored = drive.files().single { it.name == "mock.png" }
            // The uploaded file's only parent is the Drive folder named after the client, so the
            // file went into that client's folder.
            assertEquals(listOf(drive.files().single { it.name == hana.name }.id), stored.parents)

            // The status chip opens a menu, and choosing DONE writes the new status to the task.
            rule.clickText("REVIEW")
            rule.clickInOverlay("DONE")
            rule.waitForStore(5_000) { docs("tasks").single().getString("status") == "DONE" }

            // Without Drive the file cannot be uploaded: no task is made and the error is kept.
            runBlocking { PreferencesRepository(app).saveAdminSettings(AdminSettings()) }
            sendPresetWithFile("Demo Animation Approval", "demo.mp4")
            // opError on the activity's AdminViewModel turns non-null once the upload fails.
            rule.waitForStore(10_000) { scenario.viewModel<AdminViewModel>().opError.value != null }
            // Only the earlier DONE task exists.
            assertEquals(1, docs("tasks").size)
        } finally {
            drive.stop()
        }
    }

    @Test fun clientUploadRunsInTheServiceAndACancelledOneEndsIdle() {
        val drive = startDriveAndReset()
        try {
            val ivy = seedClient("Ivy Lund")
            val scenario = rule.openAdminShell()
            rule.openTab("Files")
            // Both uploads use these steps: choose the client and the file, then wait for the
            // in-progress label naming the file.
            fun startUpload(name: String, bytes: ByteArray) {
                rule.clickDescription("Upload")
                rule.clickText("Choose Client")
                rule.clickInOverlay(ivy.name)
                rule.clickText("Choose file")
                scenario.pickFile(tempFile(name, bytes))
                rule.waitForText("Uploading $name…")
            }

            // Seeded Random(3) gives the same 300,000 bytes on each run, compared later with what
            // Drive holds.
            val bytes = Random(3).nextBytes(300_000)
            startUpload("report.pdf", bytes)
            // Robolectric records a started service without running it, so the test runs the
            // queued upload itself.
            rule.runStartedUploadService()
            rule.waitForText("Uploaded report.pdf")
            val record = docs("files").single().toObject(FileItem::class.java)!!
            assertEquals(ivy.id, record.clientId)
            // The Drive file under the recorded driveFileId must hold exactly the picked bytes.
            assertArrayEquals(bytes, drive.file(record.driveFileId)!!.bytes)
            assertTrue("Upload complete" in notificationTitles())
            rule.clickText("Dismiss")

            // The content hardly matters, since this upload is cancelled before it runs.
            startUpload("big.bin", ByteArray(10))
            // Cancelled once the job is queued and the service asked for.
            rule.waitForStore { shadowOf(app).peekNextStartedService() != null }
            rule.clickText("Cancel upload")
            // Cancelling has to put the shared upload state back to Idle.
            rule.waitForStore(5_000) { UploadForegroundService.state.value == UploadState.Idle }
            // The start the system still delivers finds nothing left to run.
            rule.runStartedUploadService()
            rule.waitForIdle()
            assertEquals(UploadState.Idle, UploadForegroundService.state.value)
            // The cancelled job posts no failure notification.
            assertFalse("Upload failed" in notificationTitles())
            // No file record is written for the cancelled upload.
            assertTrue(docs("files").none { it.getString("name") == "big.bin" })
        } finally {
            drive.stop()
        }
    }

    @Test fun fileIsDownloadedPreviewedOpenedSharedAndDeleted() {
        val drive = startDriveAndReset()
        try {
            val jo = seedClient("Jo Park")
            // Compressing a 4×4 ARGB bitmap gives real PNG bytes for the preview to decode.
            val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            // The upload happens outside the UI, so the file is already in Drive when the screen
            // lists its record.
            val repo = GoogleDriveRepository(app).apply { initWithRefreshToken("a", "b", "c") }
            val up = runBlocking { repo.uploadFile(Uri.fromFile(tempFile("shot.png", png)), "shot.png", "image/png", "root").getOrThrow() }
            // The Firestore record ties the client to the Drive file id, and the Files tab acts on
            // that id.
            put("files", "fj", FileItem(id = "fj", name = "shot.png", ext = "png", clientId = jo.id, driveFileId = up.fileId))
            rule.openAdminShell()
            rule.openTab("Files")
            rule.waitForText("shot.png")
            // Every file action goes through the same overflow menu.
            fun action(name: String) {
                rule.clickDescription("File actions")
                rule.clickInOverlay(name)
            }
            // Waits until an activity has been started, then takes it from the shadow's queue, so
            // each call uses up one intent.
            fun startedIntent(): Intent {
                rule.waitForStore { shadowOf(app).peekNextStartedActivity() != null }
                return shadowOf(app).nextStartedActivity
            }
            // Open and Share must hand out content URIs from the app's FileProvider authority.
            fun assertProviderUri(uri: Uri?) = assertEquals("com.beldavia.fliport.fileprovider", uri?.authority)

            action("Download")
            // A download lands in FileDownloader's cache file for that Drive id and extension.
            val cached = FileDownloader.cachedFile(app, up.fileId, "png")
            rule.waitForStore { cached.exists() }
            assertArrayEquals(png, cached.readBytes())

            action("Preview")
            rule.clickDescription("Close")
            // The preview counts as closed once no Close button remains.
            rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Close")).fetchSemanticsNodes().isEmpty() }

            action("Open")
            val view = startedIntent()
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertProviderUri(view.data)

            action("Share")
            val chooser = startedIntent()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The untyped getParcelableExtra works on every API level, while the typed overload
            // needs API 33.
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            @Suppress("DEPRECATION")
            assertProviderUri(send.getParcelableExtra(Intent.EXTRA_STREAM))

            action("Delete")
            // File delete goes through without a confirmation step, unlike project delete.
            rule.waitForStore(5_000) { docs("files").isEmpty() }
            rule.waitUntil(5_000) { !rule.hasNode("shot.png") }
        } finally {
            drive.stop()
        }
    }
}

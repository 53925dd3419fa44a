/*
 * Runs ClientViewModel and AdminViewModel under Robolectric against in-process backends and checks
 * three behaviours. The first is that studio-side changes raise notifications only after the
 * client's first load. The second is that switching to the demo client and back swaps the data
 * shown. The third is that a client upload, run through UploadForegroundService, lands in
 * DriveStandIn with a matching record. Each test writes data with put, starts a view model, then
 * polls with until so that asynchronous updates are delivered before the assertions read the view
 * model values.
 */
package com.beldavia.fliport.viewmodel

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.db
import com.beldavia.fliport.put
import com.beldavia.fliport.resetBackends
import com.beldavia.fliport.util.UploadForegroundService
import com.google.firebase.Timestamp
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DriveStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {

    /**
     * The Robolectric application; its NotificationManager and its shadow record the posted
     * notifications and started services that the assertions inspect.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun clean() {
        resetBackends()
        // Runs before each test so that an UploadState left by an earlier test cannot satisfy the
        // until checks on UploadForegroundService.state.
        UploadForegroundService.resetState()
    }

    /** Lets the main looper run until [done] holds (Firestore listeners and Drive calls run elsewhere). */
    private fun until(done: () -> Boolean) {
        // Ten-second limit; a condition that never holds fails the test with "timed out" instead
        // of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs work queued on the main looper, such as callbacks posted from other
            // threads, and the short sleep gives those threads time to post more before the next
            // check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Each active notification becomes "title: text", the form the expected strings use; a missing
     * extra shows up as "null" through string concatenation.
     */
    private fun notices(): List<String> = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        .map { it.notification.extras.getString(Notification.EXTRA_TITLE) + ": " + it.notification.extras.getString(Notification.EXTRA_TEXT) }

    @Test fun clientIsNotifiedOfTheStudiosChangesOnlyAfterTheFirstLoad() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        put("users", "c1", AppUser(id = "c1", name = "Ada", status = UserStatus.PENDING))
        put("files", "old", FileItem(id = "old", name = "old.pdf", clientId = "c1", uploadedAt = Timestamp(100, 0)))
        put("tasks", "t0", ProjectTask(id = "t0", clientId = "c1", title = "Studio review", status = TaskStatus.REVIEW))
        val vm = ClientViewModel(app)
        vm.loadUser("c1")
        // Waits until the pre-existing file, task and user have all arrived, then requires that
        // none of them produced a notification.
        until { vm.files.value.size == 1 && vm.workflowTasks.value.size == 1 && vm.currentUser.value != null }
        assertEquals(emptyList<String>(), notices())

        // After the first load, three changes follow: a new file that needs approval, the account
        // moving from PENDING to ACTIVE, and a new REVIEW task waiting on the client.
        put("files", "new", FileItem(id = "new", name = "new.pdf", clientId = "c1", requiresApproval = true,
            approvalStatus = FileApprovalStatus.PENDING, uploadedAt = Timestamp(200, 0)))
        put("users", "c1", AppUser(id = "c1", name = "Ada", status = UserStatus.ACTIVE))
        put("tasks", "t1", ProjectTask(id = "t1", clientId = "c1", title = "Logo", status = TaskStatus.REVIEW,
            waitingOn = "client", sortOrder = 5))
        // Five notices are expected: the file gives two (shared, awaiting approval), the status
        // change gives one and the task gives two (assigned, ready for review); they are compared
        // as a set, so order is not checked.
        until { notices().size == 5 }
        assertEquals(setOf(
            "📎 New file from the studio: new.pdf has been shared with you",
            "⏳ File awaiting your approval: new.pdf needs your review",
            "🎉 Account Activated!: Your Kestrel Motion account is now active",
            "✅ New task assigned: Logo",
            "👀 Task ready for your review: Logo",
        ), notices().toSet())
    }

    @Test fun demoClientSwitchesToTheDemoDataAndBack() {
        put("users", "c2", AppUser(id = "c2", name = "Real"))
        put("files", "f", FileItem(id = "f", name = "real.pdf", clientId = "c2"))
        val vm = ClientViewModel(app)
        // No documents are stored for this id, and only one file exists at all, so the four files,
        // three projects and three quotes awaited cannot come from the stored records.
        vm.loadUser("demo_client")
        until { vm.files.value.size == 4 && vm.projects.value.size == 3 && vm.quotes.value.size == 3 }
        assertTrue(vm.demoMode.value)

        vm.loadUser("c2")
        // Going back to c2 must replace the demo files with exactly the one file stored for c2,
        // turn demo mode off and empty the projects.
        until { vm.files.value.map { it.name } == listOf("real.pdf") }
        assertEquals(false, vm.demoMode.value)
        assertEquals(emptyList<Any>(), vm.projects.value)
    }

    @Test fun clientUploadRunsInTheForegroundServiceIntoDrive() {
        val drive = DriveStandIn().start().also { it.pointAppHere() }
        try {
            runBlocking {
                // Settings are saved before AdminViewModel is created, and the test then waits for
                // vm.drive.isReady() before uploading.
                PreferencesRepository(app).saveAdminSettings(AdminSettings(driveRootFolderId = "root",
                    driveCredentialsJson = """{"client_id":"a","client_secret":"b","refresh_token":"c"}"""))
            }
            val vm = AdminViewModel(app)
            until { vm.drive.isReady() }
            val bytes = "brief".toByteArray()
            val src = File(app.cacheDir, "brief.pdf").apply { writeBytes(bytes) }
            // Robolectric only records started services and doesn't run them, so the test waits
            // for the recorded intent and then runs the service itself.
            vm.uploadClientFile(Uri.fromFile(src), "brief.pdf", "application/pdf", "c3", "Ada Co")
            until { shadowOf(app).peekNextStartedService() != null }
            // Creates the service and delivers the recorded intent with flags 0 and start id 1.
            Robolectric.buildService(UploadForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            until { UploadForegroundService.state.value is UploadState.Success }

            // The bytes must match the source file, and the file's single parent folder must be
            // named after the client name passed to uploadClientFile.
            val stored = drive.files().single { it.name == "brief.pdf" }
            assertArrayEquals(bytes, stored.bytes)
            assertEquals("Ada Co", drive.file(stored.parents.single())!!.name)
            // The Firestore record for client c3 must point at that Drive file and already be
            // APPROVED.
            val record = runBlocking { db.collection("files").whereEqualTo("clientId", "c3").get().await() }
                .documents.single().toObject(FileItem::class.java)!!
            assertEquals(stored.id, record.driveFileId)
            assertEquals(FileApprovalStatus.APPROVED, record.approvalStatus)

            // Once Drive is disconnected, a second upload must end in UploadState.Error with
            // exactly this message.
            vm.disconnectDrive()
            vm.uploadClientFile(Uri.fromFile(src), "brief.pdf", "application/pdf", "c3", "Ada Co")
            until { UploadForegroundService.state.value is UploadState.Error }
            assertEquals(UploadState.Error("Google Drive not connected. Admin must connect in Settings."),
                UploadForegroundService.state.value)
        } finally {
            drive.stop()
        }
    }
}

/*
 * Runs GoogleDriveRepository against a DriveStandIn server that each test instance starts, hands
 * to pointAppHere and stops after the test. One test follows the working path: initialising from a
 * refresh token, finding or creating a client folder twice, uploading with progress callbacks and
 * downloading the same bytes back. The other checks that not being connected and a refused token
 * refresh come back as Result failures, and that disconnect clears readiness.
 */
package com.beldavia.fliport.data

import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DriveStandIn
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class GoogleDriveRepositoryTest {

    private val server = DriveStandIn().start().also { it.pointAppHere() }
    private val drive = GoogleDriveRepository(RuntimeEnvironment.getApplication())

    @After fun stop() = server.stop()

    @Test fun uploadsIntoAClientFolderAndDownloadsTheSameBytes() = runBlocking {
        drive.initWithRefreshToken("client-id", "client-secret", "refresh-token")
        val folder = drive.getOrCreateClientFolder("Ada Co", "root").getOrThrow()
        // A second call with the same name and parent returns the same folder id instead of making
        // another folder.
        assertEquals(folder, drive.getOrCreateClientFolder("Ada Co", "root").getOrThrow())

        // Seeded Random(7) gives the same 600,000 bytes on every run.
        val bytes = Random(7).nextBytes(600_000)
        val src = File.createTempFile("drive", ".bin").apply { writeBytes(bytes) }
        val progress = mutableListOf<Float>()
        val up = drive.uploadFile(Uri.fromFile(src), "cut.bin", "*/*", folder) { p, _ -> progress += p }.getOrThrow()
        // The server's record of the upload lists the client folder as its only parent.
        assertEquals(listOf(folder), server.file(up.fileId)!!.parents)
        // Progress must end at exactly 1f, so the callback has to report completion.
        assertEquals(1f, progress.last())

        // The target lies in a dl subdirectory under the temp directory, so download has to write
        // into a directory that may not exist yet.
        val dest = File(src.parentFile, "dl/${up.fileId}.bin")
        drive.download(up.fileId, dest).getOrThrow()
        assertArrayEquals(bytes, dest.readBytes())
    }

    @Test fun failuresComeBackAsResults() = runBlocking {
        // With no initialisation, the call reports not connected in its Result instead of
        // throwing.
        assertEquals("Google Drive not connected", drive.getOrCreateClientFolder("x", "root").exceptionOrNull()?.message)
        // An empty refresh token makes the token refresh fail, and the failure message carries the
        // HTTP 400 status.
        drive.initWithRefreshToken("client-id", "client-secret", "")
        val failure = drive.getOrCreateClientFolder("x", "root").exceptionOrNull()!!.message!!
        assertTrue(failure, "Google token refresh failed: HTTP 400" in failure)
        drive.disconnect()
        assertFalse(drive.isReady())
    }
}

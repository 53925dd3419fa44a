/*
 * Checks that PreferencesRepository yields default admin settings when nothing is stored, saves,
 * reads back and clears the session id and role, and stores admin settings with a Drive folder URL
 * reduced to the folder id.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.AdminSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesRepositoryTest {

    @Test fun sessionAndSettingsAreSavedAndReadBack() = runBlocking {
        val prefs = PreferencesRepository(RuntimeEnvironment.getApplication())
        // With nothing stored, the settings flow gives a default-constructed AdminSettings.
        assertEquals(AdminSettings(), prefs.adminSettings.first())

        prefs.saveSession("u1", "CLIENT")
        assertEquals("u1", prefs.loggedInUserId.first())
        assertEquals("CLIENT", prefs.loggedInUserRole.first())
        prefs.clearSession()
        // After clearSession the role flow emits null.
        assertNull(prefs.loggedInUserRole.first())

        // A Drive folder URL is stored as the folder's id.
        prefs.saveAdminSettings(AdminSettings(studioName = "S", adminPassword = "pw",
            driveRootFolderId = "https://drive.google.com/drive/folders/AbC_1-x?usp=sharing"))
        // Only driveRootFolderId changes on the way through: the id is taken from the path and the
        // query string is dropped, while studio name and password come back as given.
        assertEquals(AdminSettings(studioName = "S", adminPassword = "pw", driveRootFolderId = "AbC_1-x"),
            prefs.adminSettings.first())
    }
}

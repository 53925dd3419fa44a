/*
 * Keeps the login session, push tokens, admin settings and the last recalculation time in one
 * Preferences DataStore named fliport_prefs. Reads are Flows mapped from store.data, so each one
 * emits again whenever any key in the store changes. Writes are suspend edits that commit all keys
 * set in one block together. Admin settings pass through a round trip: saveAdminSettings
 * normalises the Drive root folder to an id, and adminSettings rebuilds an AdminSettings from the
 * stored keys.
 */
package com.beldavia.fliport.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.beldavia.fliport.model.AdminSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// ── DataStore ─────────────────────────────────────────────────────
private val Context.dataStore by preferencesDataStore(name = "fliport_prefs")

/**
 * The session, the admin's settings and the push tokens, kept on the device. Every missing
 * admin setting reads as its AdminSettings default.
 */
class PreferencesRepository(context: Context) {

    // The top-level delegate yields a single DataStore for fliport_prefs, however many
    // repositories are created.
    private val store = context.applicationContext.dataStore

    // These strings are the stored key names. Renaming one makes earlier values unreachable, so
    // reads fall back to null or the defaults.
    private object Keys {
        val USER_ID = stringPreferencesKey("logged_in_user_id")
        val USER_ROLE = stringPreferencesKey("logged_in_user_role")
        val ADMIN_FCM_TOKEN = stringPreferencesKey("admin_fcm_token")
        val CLIENT_FCM_TOKEN = stringPreferencesKey("client_fcm_token")
        val STUDIO_NAME = stringPreferencesKey("studio_name")
        val ADMIN_USERNAME = stringPreferencesKey("admin_username")
        val ADMIN_PASSWORD = stringPreferencesKey("admin_password")
        val DRIVE_CREDENTIALS = stringPreferencesKey("drive_credentials_json")
        val DRIVE_ROOT_FOLDER = stringPreferencesKey("drive_root_folder_id")
        val LAST_RECALC_AT = longPreferencesKey("last_recalc_at")
    }

    // ── Session ───────────────────────────────────────────────────────────────

    val loggedInUserId: Flow<String?> = store.data.map { it[Keys.USER_ID] }
    // Set together with the user id in one edit by saveSession, so both change in the same commit.
    val loggedInUserRole: Flow<String?> = store.data.map { it[Keys.USER_ROLE] }

    suspend fun saveSession(userId: String, role: String) {
        store.edit { it[Keys.USER_ID] = userId; it[Keys.USER_ROLE] = role }
    }

    suspend fun clearSession() {
        // Removing an absent key does nothing. Tokens, admin settings and the recalculation time
        // survive a logout.
        store.edit { it.remove(Keys.USER_ID); it.remove(Keys.USER_ROLE) }
    }

    // ── Push tokens ───────────────────────────────────────────────────────────

    suspend fun saveAdminFcmToken(token: String) { store.edit { it[Keys.ADMIN_FCM_TOKEN] = token } }

    // Tokens are only written here; this class offers no read for either of them.
    suspend fun saveClientFcmToken(token: String) { store.edit { it[Keys.CLIENT_FCM_TOKEN] = token } }

    // ── Admin settings ────────────────────────────────────────────────────────

    val adminSettings: Flow<AdminSettings> = store.data.map { it.toAdminSettings() }

    /** The root folder may be given as a Drive folder URL; its id is stored. */
    suspend fun saveAdminSettings(settings: AdminSettings) {
        store.edit {
            it[Keys.STUDIO_NAME] = settings.studioName
            it[Keys.ADMIN_USERNAME] = settings.adminUsername
            it[Keys.ADMIN_PASSWORD] = settings.adminPassword
            it[Keys.DRIVE_CREDENTIALS] = settings.driveCredentialsJson
            // A blank or unparsable folder value stores an empty string rather than removing the
            // key. Reads then return that empty string, not the AdminSettings default.
            it[Keys.DRIVE_ROOT_FOLDER] = extractDriveFolderId(settings.driveRootFolderId) ?: ""
        }
    }

    // Each field falls back on its own, so a store holding only the studio name yields that name
    // plus defaults for everything else.
    private fun Preferences.toAdminSettings(): AdminSettings {
        val defaults = AdminSettings()
        return AdminSettings(
            studioName = this[Keys.STUDIO_NAME] ?: defaults.studioName,
            adminUsername = this[Keys.ADMIN_USERNAME] ?: defaults.adminUsername,
            adminPassword = this[Keys.ADMIN_PASSWORD] ?: defaults.adminPassword,
            driveCredentialsJson = this[Keys.DRIVE_CREDENTIALS] ?: defaults.driveCredentialsJson,
            driveRootFolderId = this[Keys.DRIVE_ROOT_FOLDER] ?: defaults.driveRootFolderId
        )
    }

    // ── Progress backfill ─────────────────────────────────────────────────────

    suspend fun getLastRecalcAt(): Long = store.data.first()[Keys.LAST_RECALC_AT] ?: 0L

    // Stored as given with no unit conversion. getLastRecalcAt reads it back and gives 0 when it
    // was never saved.
    suspend fun saveLastRecalcAt(time: Long) { store.edit { it[Keys.LAST_RECALC_AT] = time } }
}

/**
 * Accepts either a bare Drive folder id or a Drive folder URL and
 * returns the folder id, or null when none can be taken from it.
 */
private fun extractDriveFolderId(value: String?): String? {
    // Null, empty and whitespace-only input all give null.
    if (value.isNullOrBlank()) return null
    val trimmed = value.trim()
    // Only values starting with http are parsed as URLs. Anything else, including a URL missing
    // its scheme, is returned trimmed and whole.
    return if (trimmed.startsWith("http")) {
        // Takes the first /folders/ segment and keeps letters, digits, underscore and hyphen,
        // stopping at the next other character. For example, …/folders/abc-1?x=y gives abc-1, and
        // a URL with no /folders/ segment gives null.
        Regex("/folders/([a-zA-Z0-9_-]+)").find(trimmed)?.groupValues?.get(1)
            ?.takeIf { it.isNotBlank() }
    } else trimmed.ifBlank { null }
}

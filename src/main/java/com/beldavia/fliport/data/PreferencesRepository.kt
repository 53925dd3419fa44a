package com.beldavia.fliport.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// ── DataStore ─────────────────────────────────────────────────────
private val Context.dataStore by preferencesDataStore(name = "fliport_prefs")

/**
 * Accepts either a bare Drive folder id or a Drive folder URL and
 * returns the folder id, or null when none can be taken from it.
 */
private fun extractDriveFolderId(value: String?): String? {
    // Null, empty or whitespace-only input is returned as null straight away.
    if (value.isNullOrBlank()) return null
    val trimmed = value.trim()
    // Any value starting with "http" is treated as a URL, and only an id following "/folders/" is
    // accepted. For example, ".../drive/folders/AbC_1-x?usp=sharing" gives "AbC_1-x", because the
    // match stops at "?".
    return if (trimmed.startsWith("http")) {
        // A URL with no "/folders/" segment gives null and is never taken as a bare id.
        Regex("/folders/([a-zA-Z0-9_-]+)").find(trimmed)?.groupValues?.get(1)
            ?.takeIf { it.isNotBlank() }
    } else trimmed.ifBlank { null }
}

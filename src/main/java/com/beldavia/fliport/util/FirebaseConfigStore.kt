package com.beldavia.fliport.util

import android.content.Context

/**
 * The Firebase settings the admin enters in Settings, kept in the SharedPreferences file
 * "firebase_config". [FcmSender] reads the server key from here.
 */
object FirebaseConfigStore {

    /** The four fields of the settings screen; blank means "not set". */
    data class FirebaseConfig(
        val projectId: String = "",
        val apiKey: String = "",
        val appId: String = "",
        val serverKey: String = "",
    )

    private const val PREFS = "firebase_config"
    private const val KEY_PROJECT_ID = "projectId"
    private const val KEY_API_KEY = "apiKey"
    private const val KEY_APP_ID = "appId"
    private const val KEY_SERVER_KEY = "serverKey"

    // ── Read / write ──────────────────────────────────────────────────────────

    /** Replaces the stored config with [config]. */
    fun save(context: Context, config: FirebaseConfig) {
        prefs(context).edit()
            .putString(KEY_PROJECT_ID, config.projectId)
            .putString(KEY_API_KEY, config.apiKey)
            .putString(KEY_APP_ID, config.appId)
            .putString(KEY_SERVER_KEY, config.serverKey)
            .apply()
    }

    /** The saved config, or null when nothing was ever saved. */
    fun load(context: Context): FirebaseConfig? {
        val p = prefs(context)
        // Every save writes all four keys, so one missing key means no save happened.
        if (!p.contains(KEY_PROJECT_ID)) return null
        return FirebaseConfig(
            projectId = p.getString(KEY_PROJECT_ID, "").orEmpty(),
            apiKey = p.getString(KEY_API_KEY, "").orEmpty(),
            appId = p.getString(KEY_APP_ID, "").orEmpty(),
            serverKey = p.getString(KEY_SERVER_KEY, "").orEmpty(),
        )
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

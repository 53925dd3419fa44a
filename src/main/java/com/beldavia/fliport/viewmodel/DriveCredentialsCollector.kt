/*
 * Reads a client id, a client secret and a refresh token from the admin settings JSON. When all
 * three are non-empty, it initializes the drive client with them.
 */
package com.beldavia.fliport.viewmodel

import android.util.Log
import com.beldavia.fliport.model.AdminSettings
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class DriveCredentialsCollector(
    private val viewModel: ClientViewModel,
) : FlowCollector<AdminSettings> {
    override suspend fun emit(value: AdminSettings) {
        val json = value.driveCredentialsJson
        // Blank JSON leaves the drive client as it was.
        if (json.isBlank()) return
        try {
            val obj = JSONObject(json)
            // optString gives an empty string for a missing key, and the check below rejects an
            // empty value.
            val clientId = obj.optString("client_id")
            val clientSecret = obj.optString("client_secret")
            val refreshToken = obj.optString("refresh_token")
            if (clientId.isNotEmpty() && clientSecret.isNotEmpty() && refreshToken.isNotEmpty()) {
                viewModel.drive.initWithRefreshToken(clientId, clientSecret, refreshToken)
            }
        } catch (e: Exception) {
            // Parse failures are logged and not rethrown, so the settings flow keeps being
            // collected.
            Log.e("ClientVM", "Failed to parse drive credentials: ${e.message}")
        }
    }
}

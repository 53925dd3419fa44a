package com.beldavia.fliport.util

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends push notifications through FCM's HTTP send endpoint with the server key from
 * [FirebaseConfigStore]. The endpoint is the system property `fliport.fcm.url`, read on every
 * send, so tests and the local run can point it at a stand-in.
 */
object FcmSender {

    private const val TAG = "FcmSender"
    private const val DEFAULT_URL = "https://fcm.googleapis.com/fcm/send"

    // ── Send ──────────────────────────────────────────────────────────────────

    /**
     * Pushes [title] and [body] to the device [token], on the Android notification [channel].
     * Never fails: a missing server key or any error is only logged, so a push cannot break
     * the caller's job. Only a cancellation of the calling coroutine is passed on.
     */
    suspend fun send(context: Context, token: String, title: String, body: String, channel: String) {
        val serverKey = runCatching { FirebaseConfigStore.load(context)?.serverKey }.getOrNull().orEmpty()
        if (serverKey.isBlank()) {
            Log.w(TAG, "No FCM server key configured; push \"$title\" not sent")
            return
        }
        if (token.isBlank()) {
            Log.w(TAG, "No device token; push \"$title\" not sent")
            return
        }
        val message = JSONObject()
            .put("to", token)
            .put("notification", JSONObject()
                .put("title", title)
                .put("body", body)
                .put("android_channel_id", channel))
            .put("data", JSONObject().put("channel", channel))
        try {
            withContext(Dispatchers.IO) { post(serverKey, message) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "FCM push \"$title\" failed: ${e.message}", e)
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    /** One POST; throws on a non-2xx answer or when FCM reports the message as failed. */
    private fun post(serverKey: String, message: JSONObject) {
        val bytes = message.toString().toByteArray()
        val url = System.getProperty("fliport.fcm.url", DEFAULT_URL)
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "key=$serverKey")
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull()
                throw IOException("HTTP $code ${conn.responseMessage.orEmpty()} ${err.orEmpty()}".trim())
            }
            // FCM answers 200 even for a bad token; the per-message outcome is in "failure"/"results".
            val res = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }.ifBlank { "{}" })
            if (res.optInt("failure", 0) > 0) {
                val reason = res.optJSONArray("results")?.optJSONObject(0)?.optString("error").orEmpty()
                throw IOException("FCM rejected the message: $reason")
            }
        } finally {
            conn.disconnect()
        }
    }
}

package com.beldavia.fliport.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.beldavia.fliport.MainActivity
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's notification channels and local notices (new files, messages, quotes, tasks).
 * Callers check the POST_NOTIFICATIONS permission themselves.
 */
object NotificationHelper {

    // Channel id → user-visible name.
    private val CHANNELS = listOf(
        "fliport_files" to "Files",
        "fliport_messages" to "Messages",
        "fliport_quotes" to "Quotes",
        "fliport_tasks" to "Tasks",
    )

    // Seeded from the clock so ids differ across runs, then counted up so two notices posted in
    // the same millisecond never replace each other.
    private val nextId = AtomicInteger(System.currentTimeMillis().toInt())

    // ── Channels ──────────────────────────────────────────────────────────────

    /** Creates the four channels; those that already exist are left with their settings. */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for ((id, name) in CHANNELS) {
            if (nm.getNotificationChannel(id) == null) {
                nm.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
    }

    // ── Notices ───────────────────────────────────────────────────────────────

    /** Posts a notice on [channel] that opens the app when tapped and disappears once tapped. */
    fun show(context: Context, channel: String, title: String, body: String) {
        createChannels(context)
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(nextId.getAndIncrement(), notification)
    }
}

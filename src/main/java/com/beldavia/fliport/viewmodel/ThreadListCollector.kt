/*
 * Turns each emitted thread list into new-message notifications, using a caller-owned map of last
 * message times per thread id that persists across emissions.
 */
package com.beldavia.fliport.viewmodel

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.beldavia.fliport.model.Thread
import com.beldavia.fliport.util.NotificationHelper
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.FlowCollector

class ThreadListCollector(
    private val ctx: Context,
    private val lastSeenTimes: MutableMap<String, Timestamp>
) : FlowCollector<List<Thread>> {
    override suspend fun emit(value: List<Thread>) {
        // No notifications on the first emission; only threads newer than the last seen time notify
        if (!lastSeenTimes.isEmpty()) {
            for (t in value) {
                val prev = lastSeenTimes[t.id]
                // Threads without a stored time always notify; with a stored 100 s, 100 s is
                // skipped and 101 s notifies.
                if (prev != null && t.lastMessageTime.seconds <= prev.seconds) continue
                val hasNotifPerm =
                    ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
                if (hasNotifPerm) NotificationHelper.show(
                    ctx, "fliport_messages",
                    "💬 New message from ${t.clientName}", t.lastMessage
                )
            }
        }
        // Runs after the checks, so the first list only seeds the map and later lists compare
        // against it.
        for (t in value) lastSeenTimes[t.id] = t.lastMessageTime
    }
}

/*
 * Runs one queued upload as an Android foreground service and publishes its progress both to a
 * shared StateFlow and to an ongoing notification. A caller first stores a job with enqueue and
 * then calls start. onStartCommand takes the pending job, clears it and runs it on a background
 * coroutine scope. Each progress callback from the job updates the state and the notification.
 * When the job ends, the state becomes Success or Error and a done notice replaces the progress
 * one. cancel clears the job, resets the state to Idle and stops the service, whose onDestroy
 * cancels the scope.
 */
package com.beldavia.fliport.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.ui.components.formatBytes
import com.beldavia.fliport.viewmodel.UploadState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UploadForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "fliport_upload_fg"
        private const val NOTIF_ID   = 9001

        // Set by caller before startForegroundService()
        @Volatile private var pendingJob: (suspend ((Float, Long) -> Unit) -> UploadJobResult)? = null

        // Observable state — UI + foreground read this
        private val _state = MutableStateFlow<UploadState>(UploadState.Idle)
        val state: StateFlow<UploadState> = _state

        /**
         * This overwrites any job not yet taken by onStartCommand, so only the most recently
         * enqueued job runs on the next start.
         */
        fun enqueue(job: suspend ((Float, Long) -> Unit) -> UploadJobResult) { pendingJob = job }

        fun setState(s: UploadState) { _state.value = s }
        fun resetState() { _state.value = UploadState.Idle }

        /**
         * Call enqueue first: with no pending job, onStartCommand still enters the foreground and
         * then stops itself at once.
         */
        fun start(context: Context) {
            val intent = Intent(context, UploadForegroundService::class.java)
            context.startForegroundService(intent)
        }

        /**
         * Clearing pendingJob first means a start whose onStartCommand has not run yet finds no
         * job. Stopping the service runs onDestroy, which cancels the scope and so any running
         * job.
         */
        fun cancel(context: Context) {
            pendingJob = null
            _state.value = UploadState.Idle
            context.stopService(Intent(context, UploadForegroundService::class.java))
        }

        private fun createChannel(context: Context) {
            val nm = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left alone, so repeated service creations do not recreate it.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Uploads", NotificationManager.IMPORTANCE_LOW).also {
                        it.description = "File upload progress"
                    }
                )
            }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        createChannel(this)
        // The done notice posts to "fliport_files".
        NotificationHelper.createChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the job check because a service launched with startForegroundService
        // must enter the foreground even if it stops immediately. -1f gives an indeterminate bar.
        startForeground(NOTIF_ID, buildNotification("Starting upload…", -1f))

        val job = pendingJob
        if (job == null) { stopSelf(); return START_NOT_STICKY }
        pendingJob = null

        scope.launch {
            runCatching {
                // An existing Uploading state keeps its other fields and only gets new progress
                // and total. Otherwise a new Uploading is built with an empty first field.
                job { progress, totalBytes ->
                    _state.value = (_state.value as? UploadState.Uploading)
                        ?.copy(progress = progress, totalBytes = totalBytes)
                        ?: UploadState.Uploading("", progress, totalBytes)
                    updateNotification(progress, totalBytes)
                }
            }.onSuccess { result ->
                _state.value = UploadState.Success(result.fileName)
                showDoneNotification(result.fileName, success = true)
            }.onFailure { e ->
                // A cancel is not a failure: cancel() has already set Idle, so no state or notice.
                // A job that wraps the CancellationException is caught by the isActive check.
                if (e is CancellationException || !isActive) return@onFailure
                // A failure with no message falls back to "Upload failed" in both the state and
                // the notice.
                _state.value = UploadState.Error(e.message ?: "Upload failed")
                showDoneNotification(e.message ?: "Upload failed", success = false)
            }.also {
                // Runs after success, failure or cancel. With this start's id the service stops
                // only if no newer start came in meanwhile, so a newer job keeps running.
                stopSelf(startId)
            }
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling here makes a running job fail with cancellation, so its onFailure branch
        // returns early and sets no Error.
        scope.cancel()
        super.onDestroy()
    }

    // ── Notification helpers ──────────────────────────────────────────────────

    private fun tapIntent() = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP },
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun buildNotification(text: String, progress: Float): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Uploading file")
            .setContentText(text)
            .apply {
                // For example, progress 0.42 gives 42 of 100. A negative progress shows an
                // indeterminate bar instead.
                if (progress >= 0f) setProgress(100, (progress * 100).toInt(), false)
                else                setProgress(100, 0, true)
            }
            .setContentIntent(tapIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    private fun updateNotification(progress: Float, totalBytes: Long) {
        // For example, progress 0.5 with totalBytes 2000000 shows "50%" followed by the formatted
        // 1000000 and 2000000 bytes. A total of zero or less shows only the percent.
        val text = if (totalBytes > 0)
            "${(progress * 100).toInt()}%  ·  ${formatBytes((totalBytes * progress).toLong())} / ${formatBytes(totalBytes)}"
        else
            "${(progress * 100).toInt()}%"

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(text, progress))
    }

    private fun showDoneNotification(message: String, success: Boolean) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(this, "fliport_files")
            .setSmallIcon(if (success) android.R.drawable.stat_sys_upload_done
                          else android.R.drawable.stat_notify_error)
            .setContentTitle(if (success) "Upload complete" else "Upload failed")
            .setContentText(message)
            .setContentIntent(tapIntent())
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The done notice is posted on the "fliport_files" channel under an id different from
        // NOTIF_ID, so it is separate from the service's foreground notification, which is
        // cancelled here.
        nm.cancel(NOTIF_ID)
        nm.notify(9002, notification)
    }
}

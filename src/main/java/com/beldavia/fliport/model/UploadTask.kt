/*
 * Holds one file upload with its client, project, task, approval flag and status.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * All properties have defaults, so a bare constructor call yields a pending task stamped with the
 * current time.
 */
data class UploadTask(
    val id: String = "",
    val storagePath: String = "",
    val fileName: String = "",
    val mimeType: String = "",
    val clientId: String = "",
    val clientName: String = "",
    val projectId: String = "",
    val projectTitle: String = "",
    val taskTitle: String = "",
    val requiresApproval: Boolean = false,
    val folderId: String = "1m8t7sXbIi24tRFXBU6wO6r4kjIizCDbw",
    val status: String = "pending",
    val error: String = "",
    val createdAt: Timestamp = Timestamp.now()
)

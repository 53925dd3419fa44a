package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * All fields default for Firestore deserialization. approvalStatus starts PENDING even when
 * requiresApproval is false, so approval state matters only when requiresApproval is true; sizeMb
 * is stored as text, not a number.
 */
data class FileItem(
    val id: String = "",
    val name: String = "",
    val ext: String = "",
    val sizeMb: String = "",
    val projectId: String = "",
    val projectTitle: String = "",
    val uploadedBy: String = "",
    val uploadedByName: String = "",
    val clientId: String = "",
    // Google Drive file ID
    val driveFileId: String = "",
    // Browser-viewable link
    val driveViewLink: String = "",
    // Google Drive thumbnail URL
    val thumbnailUrl: String = "",
    // For deliverable files: PENDING = waiting for client, APPROVED = client signed off
    val approvalStatus: FileApprovalStatus = FileApprovalStatus.PENDING,
    // Title of the task this file belongs to
    val taskTitle: String = "",
    // True when this file is a deliverable that the client needs to approve
    val requiresApproval: Boolean = false,
    val uploadedAt: Timestamp = Timestamp.now()
)

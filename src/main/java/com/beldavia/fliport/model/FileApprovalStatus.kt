package com.beldavia.fliport.model

// Approval state for a file that requires client sign-off
enum class FileApprovalStatus { PENDING, APPROVED, REJECTED }

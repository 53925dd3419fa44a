package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * A request for portal access. uid is set when the request comes from an existing account
 * (onboarding); status starts "pending", which the admin's request list queries.
 */
data class AccessRequest(
    val id: String = "",
    val uid: String = "",
    val name: String = "",
    val email: String = "",
    val company: String = "",
    val addressedTo: String = "",
    val phone: String = "",
    val serviceCategory: String = "",
    val projectBrief: String = "",
    val projectDate: String = "",
    val popFileUrl: String = "",
    val tempPassword: String = "",
    val onboardingCompleted: Boolean = false,
    val status: String = "pending",
    val createdAt: Timestamp = Timestamp.now()
)

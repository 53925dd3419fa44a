/*
 * Holds one user record; every field has a default, so the class gets a no-argument constructor,
 * which Firebase object mapping relies on.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * createdAt defaults to the moment the object is built, not when it is stored.
 */
data class AppUser(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val company: String = "",
    val role: UserRole = UserRole.CLIENT,
    val status: UserStatus = UserStatus.PENDING,
    val initials: String = "",
    val createdAt: Timestamp = Timestamp.now(),
    val avatarUrl: String = "",
    val amountPaid: Double = 0.0,
    val amountRemaining: Double = 0.0,
    val deliveryDate: String = "",     // display string
    val hasPassword: Boolean = false,
    // FCM registration token
    val fcmToken: String = ""
)

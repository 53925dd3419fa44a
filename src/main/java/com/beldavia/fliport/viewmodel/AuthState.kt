/*
 * Lists the states an authentication flow can report: singleton objects mark steps that carry no
 * data, while data classes hold the email, user id, admin settings or error message.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AdminSettings

sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    object AccessRequestSent : AuthState()
    data class OnboardingComplete(val email: String) : AuthState()
    data class AdminLoggedIn(val settings: AdminSettings) : AuthState()
    data class ClientLoggedIn(val uid: String) : AuthState()
    data class ClientNeedsPassword(val email: String) : AuthState()
    object PasswordResetSent : AuthState()
    object PasswordChanged : AuthState()
    data class Error(val message: String) : AuthState()
}

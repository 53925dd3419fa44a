package com.beldavia.fliport.viewmodel

// Stores the admin's push token; any failure, including a missing token, is ignored.
internal suspend fun AuthViewModel.saveAdminFcmToken(token: String?) {
    // The !! turns a null token into an exception, which the catch swallows.
    try { firebase.saveAdminFcmToken(token!!) } catch (_: Throwable) {}
}

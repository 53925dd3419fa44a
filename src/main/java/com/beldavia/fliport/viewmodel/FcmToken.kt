package com.beldavia.fliport.viewmodel

// Stores the user's push token; any failure, including a missing token, is ignored.
internal suspend fun AuthViewModel.saveFcmToken(uid: String, token: String?) {
    // The !! turns a null token into an exception, which the catch swallows.
    try { firebase.saveFcmToken(uid, token!!) } catch (_: Throwable) {}
}

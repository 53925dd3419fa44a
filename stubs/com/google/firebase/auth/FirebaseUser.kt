// Stand-in for Firebase Authentication's FirebaseUser, written for this project: a view of one
// account held in memory by FirebaseAuth.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    private val account: FirebaseAuth.Account,
) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    /**
     * Any email-less account counts as anonymous, unlike Firebase.
     */
    val isAnonymous: Boolean get() = account.email == null

    fun updatePassword(password: String): Task<Void> = auth.setPassword(account, password)

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.link(account, credential)
}

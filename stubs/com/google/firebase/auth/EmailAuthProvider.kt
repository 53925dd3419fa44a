// Stand-in for Firebase Authentication's EmailAuthProvider, written for this project: makes the
// e-mail and password credential that FirebaseUser.linkWithCredential takes.
package com.google.firebase.auth

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}

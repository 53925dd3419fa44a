// Stand-in for Firebase Authentication's AuthCredential, written for this project: an e-mail and
// password that the in-memory FirebaseAuth links to a signed-in user.
package com.google.firebase.auth

class AuthCredential internal constructor(internal val email: String, internal val password: String)

// Stand-in for Firebase Authentication's AuthResult, written for this project: the user a
// sign-in or sign-up with the in-memory FirebaseAuth produced.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)

// Stand-in for Firebase Cloud Firestore's ListenerRegistration, written for this project: removes a
// snapshot listener from the in-memory store.
package com.google.firebase.firestore

fun interface ListenerRegistration {
    fun remove()
}

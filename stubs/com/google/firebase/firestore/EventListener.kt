// Stand-in for Firebase Cloud Firestore's EventListener, written for this project: the callback the
// in-memory store calls with each new snapshot.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

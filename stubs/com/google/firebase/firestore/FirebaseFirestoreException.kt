// Stand-in for Firebase Cloud Firestore's FirebaseFirestoreException, written for this project:
// the failure the in-memory store reports, with a code.
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    /**
     * Firestore defines many more codes.
     */
    enum class Code { NOT_FOUND }
}

// Stand-in for Firebase Cloud Firestore's SetOptions, written for this project: tells the
// in-memory store whether set() replaces a document or merges into it.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        private val MERGE = SetOptions(true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

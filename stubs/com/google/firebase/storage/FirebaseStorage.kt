// Stand-in for Firebase Cloud Storage's FirebaseStorage, written for this project: blobs are kept
// as files under the application's files dir (filesDir/firebase-storage/<path>) instead of a bucket.
package com.google.firebase.storage

import android.app.ActivityThread
import java.io.File

class FirebaseStorage private constructor() {

    val reference: StorageReference = StorageReference(this, "")

    /** Where the blobs live; falls back to the temp dir when no Android application is running. */
    internal val root: File
        get() = File(
            ActivityThread.currentApplication()?.filesDir ?: File(System.getProperty("java.io.tmpdir")),
            "firebase-storage"
        )

    companion object {
        private val shared by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}

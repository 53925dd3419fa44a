// Stand-in for Firebase Cloud Storage's StorageException, written for this project: the failure
// the file-backed FirebaseStorage reports.
package com.google.firebase.storage

class StorageException(message: String, cause: Throwable?) : Exception(message, cause)

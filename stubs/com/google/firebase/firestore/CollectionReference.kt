// Stand-in for Firebase Cloud Firestore's CollectionReference, written for this project: names a
// collection of the in-memory store and is itself a query over all of its documents.
package com.google.firebase.firestore

class CollectionReference internal constructor(firestore: FirebaseFirestore, collectionPath: String) :
    Query(firestore, collectionPath) {

    /** A reference with a new random id; nothing is written until it is set. */
    fun document(): DocumentReference = DocumentReference(firestore, collectionPath, FirebaseFirestore.newDocumentId())

    fun document(documentPath: String): DocumentReference {
        // Unlike Firestore, rejects nested paths with '/'.
        require(documentPath.isNotEmpty() && '/' !in documentPath) {
            "Invalid document id '$documentPath': must be non-empty and contain no '/' (subcollections are not supported here)."
        }
        return DocumentReference(firestore, collectionPath, documentPath)
    }
}

// Stand-in for Firebase Cloud Firestore's QuerySnapshot, written for this project: the documents a
// query matched in the in-memory store, in result order.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

// Stand-in for Firebase Cloud Firestore's DocumentSnapshot, written for this project: an
// unchanging copy of one document's fields as they were in the in-memory store.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?,
) {

    val id: String get() = reference.id

    fun exists(): Boolean = fields != null

    /**
     * Dots are not field paths here, unlike Firestore.
     */
    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = when (val value = get(field)) {
        null, is String -> value
        else -> throw RuntimeException("Field '$field' is not a java.lang.String")
    }

    /** The document as an object of [valueType], or null when the document does not exist. */
    fun <T> toObject(valueType: Class<T>): T? = fields?.let { DocumentMapper.toObject(it, valueType) }
}

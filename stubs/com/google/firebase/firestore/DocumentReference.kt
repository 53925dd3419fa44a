// Stand-in for Firebase Cloud Firestore's DocumentReference, written for this project: reads and
// writes one document of the in-memory store; every write is done before its Task is returned.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    val id: String,
) {

    /** Replaces the whole document with [data] (a Map or an object such as a data class). */
    fun set(data: Any): Task<Void> {
        val fields = fieldsOf(data)
        firestore.write(collectionPath, id) { apply(null, fields, deepMerge = false) }
        return done()
    }

    /** With SetOptions.merge(): writes only the given fields, nested maps merged, creating the document if needed. */
    fun set(data: Any, options: SetOptions): Task<Void> {
        if (!options.merge) return set(data)
        val fields = fieldsOf(data)
        firestore.write(collectionPath, id) { old -> apply(old, fields, deepMerge = true) }
        return done()
    }

    /**
     * Keys with dots name one top-level field here, unlike Firestore, where dots reach nested
     * fields.
     */
    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    /** Changes the given top-level fields; fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val fields = fieldsOf(data)
        var missing = false
        firestore.write(collectionPath, id) { old ->
            if (old == null) {
                missing = true
                null
            } else apply(old, fields, deepMerge = false)
        }
        if (missing) {
            return Tasks.forException(
                FirebaseFirestoreException("NOT_FOUND: No document to update: $collectionPath/$id", FirebaseFirestoreException.Code.NOT_FOUND)
            )
        }
        return done()
    }

    fun delete(): Task<Void> {
        firestore.write(collectionPath, id) { null }
        return done()
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(collectionPath, id)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch(collectionPath, { firestore.read(collectionPath, id) }) {
            listener.onEvent(DocumentSnapshot(this, it), null)
        }

    override fun equals(other: Any?): Boolean =
        other is DocumentReference && other.firestore === firestore && other.collectionPath == collectionPath && other.id == id

    override fun hashCode(): Int = 31 * collectionPath.hashCode() + id.hashCode()

    private fun done(): Task<Void> = Tasks.forResult<Void>(null)

    private fun fieldsOf(data: Any): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return DocumentMapper.toStored(data) as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a custom object, but was ${data.javaClass.name}")
    }

    /** [base] with [changes] written over it; FieldValue operations are resolved against the old values. */
    private fun apply(base: Map<String, Any?>?, changes: Map<String, Any?>, deepMerge: Boolean): Map<String, Any?> {
        val out = LinkedHashMap(base ?: emptyMap())
        for ((key, value) in changes) {
            val old = out[key]
            @Suppress("UNCHECKED_CAST")
            out[key] = when (value) {
                is FieldValue -> value.applyTo(old)
                is Map<*, *> -> apply(if (deepMerge) old as? Map<String, Any?> else null, value as Map<String, Any?>, deepMerge)
                else -> value
            }
        }
        return out
    }
}

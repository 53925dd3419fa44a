// Stand-in for Firebase Cloud Firestore's FirebaseFirestore, written for this project: one
// in-memory document store per process (collection path -> document id -> fields), with
// snapshot listeners that are called synchronously after each write.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    // Guarded by `this`; documents are kept sorted by id, the order Firestore returns them in.
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val watches = ArrayList<Watch<*>>()

    fun collection(collectionPath: String): CollectionReference {
        require(collectionPath.isNotBlank()) { "Provided collection path must not be empty." }
        // Any path is accepted here; Firestore requires an odd number of segments.
        return CollectionReference(this, collectionPath.trim('/'))
    }

    /** Empties the whole store and tells every listener; lets tests sharing one JVM start clean. */
    fun clearPersistence(): Task<Void> {
        // Unlike Firestore, which only clears the local cache and fails while the instance is in
        // use, this empties all data.
        synchronized(this) {
            collections.clear()
            ArrayList(watches).forEach { it.refresh() }
        }
        return Tasks.forResult<Void>(null)
    }

    internal fun read(collectionPath: String, id: String): Map<String, Any?>? =
        synchronized(this) { collections[collectionPath]?.get(id) }

    internal fun documents(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(this) { collections[collectionPath]?.map { it.key to it.value } ?: emptyList() }

    /** Replaces one document by change(old); a null result deletes it. Then refreshes the listeners. */
    internal fun write(collectionPath: String, id: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        synchronized(this) {
            val docs = collections.getOrPut(collectionPath) { TreeMap() }
            val updated = change(docs[id])
            if (updated == null) docs.remove(id) else docs[id] = updated
            ArrayList(watches).filter { it.collectionPath == collectionPath }.forEach { it.refresh() }
        }
    }

    /** Registers a listener: it gets the current state now and again whenever that state changes. */
    internal fun <S> watch(collectionPath: String, state: () -> S, deliver: (S) -> Unit): ListenerRegistration {
        val watch = Watch(collectionPath, state, deliver)
        synchronized(this) {
            watches.add(watch)
            watch.refresh()
        }
        return ListenerRegistration {
            synchronized(this) {
                watch.active = false
                watches.remove(watch)
            }
        }
    }

    internal class Watch<S>(val collectionPath: String, val state: () -> S, val deliver: (S) -> Unit) {
        var active = true
        private var delivered = false
        private var last: S? = null

        fun refresh() {
            if (!active) return
            val now = state()
            if (delivered && now == last) return
            delivered = true
            last = now
            deliver(now)
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        private val random = SecureRandom()
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        internal fun newDocumentId(): String = buildString {
            repeat(20) { append(ID_CHARS[random.nextInt(ID_CHARS.length)]) }
        }
    }
}

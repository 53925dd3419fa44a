// Stand-in for Firebase Cloud Firestore's Query, written for this project: filters, orders and
// limits the documents of one collection of the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
) {

    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = DocumentMapper.toStored(value)
        return copy(filters = filters + { doc -> doc.containsKey(field) && DocumentMapper.same(doc[field], wanted) })
    }

    fun whereArrayContains(field: String, value: Any?): Query {
        val wanted = DocumentMapper.toStored(value)
        return copy(filters = filters + { doc -> (doc[field] as? List<*>)?.any { DocumentMapper.same(it, wanted) } == true })
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return copy(limit = limit)
    }

    /**
     * The Task is already complete when returned, unlike Firestore, whose get() finishes
     * asynchronously.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot(run()))

    /**
     * The listener runs at once on the calling thread and later on each writing thread, inside the
     * store's lock, whereas Firestore delivers snapshots asynchronously, on the main thread by
     * default.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch(collectionPath, ::run) { listener.onEvent(snapshot(it), null) }

    private fun copy(
        filters: List<(Map<String, Any?>) -> Boolean> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit,
    ) = Query(firestore, collectionPath, filters, orders, limit)

    /** The matching (id, fields) pairs, in result order. */
    private fun run(): List<Pair<String, Map<String, Any?>>> {
        var docs = firestore.documents(collectionPath).filter { (_, fields) -> filters.all { it(fields) } }
        if (orders.isNotEmpty()) {
            // Like Firestore, a document without an ordered field is not in the result.
            docs = docs.filter { (_, fields) -> orders.all { fields.containsKey(it.first) } }
                .sortedWith { a, b ->
                    orders.asSequence().map { (field, direction) ->
                        val c = DocumentMapper.compare(a.second[field], b.second[field])
                        if (direction == Direction.DESCENDING) -c else c
                    }.firstOrNull { it != 0 } ?: a.first.compareTo(b.first)
                }
        }
        return if (limit != null) docs.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()) else docs
    }

    private fun snapshot(docs: List<Pair<String, Map<String, Any?>>>) = QuerySnapshot(
        docs.map { (id, fields) -> DocumentSnapshot(DocumentReference(firestore, collectionPath, id), fields) }
    )
}

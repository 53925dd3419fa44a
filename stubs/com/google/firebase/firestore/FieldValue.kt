// Stand-in for Firebase Cloud Firestore's FieldValue, written for this project: a marker placed in
// written data that the in-memory store resolves against the field's old value.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {

    internal abstract fun applyTo(old: Any?): Any?

    private class Increment(private val by: Long) : FieldValue() {
        // Like Firestore: a missing or non-numeric field becomes the operand itself.
        override fun applyTo(old: Any?): Any? = when (old) {
            is Long -> old + by
            is Double -> old + by
            else -> by
        }
    }

    /**
     * Only increment(Long) exists here, unlike Firestore.
     */
    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)
    }
}

package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/** A client's request for a quote; status starts "pending", which the admin's list queries. */
data class QuoteRequest(
    val id: String = "",
    val status: String = "pending",
    val createdAt: Timestamp = Timestamp.now()
)

package com.beldavia.fliport.model

import com.google.firebase.Timestamp

/**
 * Every property has a default, so a no-argument constructor exists. createdAt falls back to
 * Timestamp.now(), read each time a Quote is built without one.
 */
data class Quote(
	val id: String = "",
	val title: String = "",
	val clientId: String = "",
	val clientName: String = "",
	val status: QuoteStatus = QuoteStatus.AWAITING,
	val amount: Double = 0.0,
	val lines: List<QuoteLine> = emptyList(),
	val issued: String = "",
	val expires: String = "",
	val notes: String = "",
	val paymentMethod: String = "Mobile Money",
	val createdAt: Timestamp = Timestamp.now(),
	/** True when the quote was requested by the client. */
	val requestedByClient: Boolean = false,
	/** Google Drive file ID of the quote PDF. */
	val pdfDriveFileId: String = "",
)

package com.beldavia.fliport.model

/** One line of a quote, usually taken from a service of the catalogue. */
data class QuoteLine(
    val label: String = "",
    val serviceId: String = "",
    val quantity: Int = 1,
    val unitPrice: Double = 0.0
) {
    /**
     * Computed on each read, e.g. 3 × 12.5 gives 37.5.
     */
    val total: Double get() = quantity * unitPrice
}

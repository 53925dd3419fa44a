package com.beldavia.fliport.model

/**
 * A service in the studio's catalogue. Only active services are listed, so a new one is active.
 */
data class Service(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val priceFrom: Double = 0.0,
    val duration: String = "",
    val tag: String = "",
    val imageUrl: String = "",
    val colorHex: String = "#FFA500",
    val active: Boolean = true
)

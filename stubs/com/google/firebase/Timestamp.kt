// Stand-in for Firebase's Timestamp, written for this project: a plain value (seconds and
// nanoseconds since the Unix epoch), held in memory like any other value.
package com.google.firebase

import java.time.Instant
import java.util.Date

data class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {

    init {
        // Unlike Firebase's, seconds are not range-checked here.
        require(nanoseconds in 0 until 1_000_000_000) { "Timestamp nanoseconds out of range: $nanoseconds" }
    }

    constructor(date: Date) : this(
        Math.floorDiv(date.time, 1000L),
        (Math.floorMod(date.time, 1000L) * 1_000_000L).toInt()
    )

    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        compareValuesBy(this, other, { it.seconds }, { it.nanoseconds })

    companion object {
        @JvmStatic
        fun now(): Timestamp = Instant.now().let { Timestamp(it.epochSecond, it.nano) }
    }
}

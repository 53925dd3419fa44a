package com.beldavia.fliport.model

/**
 * A quote awaits the client's answer until it is accepted or declined; PAID closes it.
 */
enum class QuoteStatus { AWAITING, ACCEPTED, DECLINED, PAID }

/*
 * Orders quotes by createdAt, newest first, because b's value is compared before a's.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.Quote
import java.util.Comparator
import kotlin.comparisons.compareValues

class ClientQuotesByCreatedAtDescending : Comparator<Quote> {
    override fun compare(a: Quote, b: Quote): Int = compareValues(b.createdAt, a.createdAt)
}

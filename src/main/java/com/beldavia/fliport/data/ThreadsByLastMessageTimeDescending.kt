/*
 * Orders threads most recent first using only lastMessageTime seconds, so times within the same
 * second tie.
 */
package com.beldavia.fliport.data

import java.util.Comparator
import kotlin.comparisons.compareValues

class ThreadsByLastMessageTimeDescending : Comparator<com.beldavia.fliport.model.Thread> {
    override fun compare(
        a: com.beldavia.fliport.model.Thread,
        b: com.beldavia.fliport.model.Thread,
    ): Int = compareValues(b.lastMessageTime.seconds, a.lastMessageTime.seconds)
}

/*
 * Orders messages oldest first; compareValues places a null timestamp before any non-null one.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.Message
import java.util.Comparator
import kotlin.comparisons.compareValues

class MessagesByTimestamp : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int {
        val ta = a.timestamp
        val tb = b.timestamp
        return compareValues(ta, tb)
    }
}

/*
 * Notifies about incoming chat messages. When the list grows past the last recorded size, the last
 * message is announced unless the current user sent it.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.Message
import kotlinx.coroutines.flow.FlowCollector

class MessageCollector(
    private val viewModel: ClientViewModel,
) : FlowCollector<List<Message>> {
    override suspend fun emit(list: List<Message>) {
        // A negative prevMessageCount means there is no baseline, so the first list only records
        // its size.
        if (list.size > viewModel.prevMessageCount && viewModel.prevMessageCount >= 0) {
            val last = list.last()
            if (last.senderId != viewModel._currentUser.value?.id) {
                viewModel.notify(
                    "fliport_messages",
                    "💬 New message from Kestrel Motion",
                    last.text.take(80),
                )
            }
        }
        viewModel.prevMessageCount = list.size
    }
}

/*
 * Supplies the transformLatest lambda that streams the message list of the thread between a user
 * and the admin. Each list is forwarded to the downstream collector.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Message
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun ClientViewModel.emitClientMessages(collector: FlowCollector<List<Message>>, user: AppUser) {
    // firebase.threadId builds the thread id from the user's id and the literal "admin".
    collector.emitAll(firebase.observeMessages(firebase.threadId(user.id, "admin")))
}

/** The transformLatest step that follows one user's messages. */
internal fun messagesTransform(viewModel: ClientViewModel): suspend FlowCollector<List<Message>>.(AppUser) -> Unit =
    { user -> viewModel.emitClientMessages(this, user) }

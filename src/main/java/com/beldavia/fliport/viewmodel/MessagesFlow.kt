package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Messages come from the thread between this user and "admin".
 */
suspend fun ClientViewModel.emitClientMessages(collector: FlowCollector<Any?>, user: AppUser) {
    collector.emitAll(firebase.observeMessages(firebase.threadId(user.id, "admin")))
}

package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards every client file update for this user into the collector until cancelled.
 */
suspend fun ClientViewModel.emitClientFiles(collector: FlowCollector<Any?>, user: AppUser) {
    collector.emitAll(firebase.observeClientFiles(user.id))
}

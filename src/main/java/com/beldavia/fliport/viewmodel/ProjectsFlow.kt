package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards every project update for this user into the collector until cancelled.
 */
suspend fun ClientViewModel.emitClientProjects(collector: FlowCollector<Any?>, user: AppUser) {
    collector.emitAll(firebase.observeClientProjects(user.id))
}

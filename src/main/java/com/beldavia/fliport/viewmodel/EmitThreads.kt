package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.ChatThread
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

/**
 * Demo mode yields a flow that completes without emitting, so collectors keep whatever thread list
 * they held before.
 */
private suspend fun ClientViewModel.emitThreads(collector: FlowCollector<List<ChatThread>>, user: AppUser) {
    collector.emitAll(if (_demoMode.value) emptyFlow() else firebase.observeThreads(user.id))
}

/*
 * Streams the user's threads to the collector, or nothing in demo mode.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Thread
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

internal suspend fun ClientViewModel.emitThreads(collector: FlowCollector<List<Thread>>, user: AppUser) {
    // emptyFlow completes without emitting, so in demo mode the collector receives no list at all,
    // not even an empty one.
    collector.emitAll(if (_demoMode.value) emptyFlow() else firebase.observeThreads(user.id))
}

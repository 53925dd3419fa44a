/*
 * Streams the user's workflow tasks to the collector, using one empty list in place of data while
 * demo mode is on.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.ProjectTask
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun ClientViewModel.emitWorkflowTasks(collector: FlowCollector<List<ProjectTask>>, user: AppUser) {
    collector.emitAll(
        if (_demoMode.value) {
            // Unlike emitThreads, this emits one empty list, so collectors still receive a value
            // in demo mode.
            flowOf(emptyList())
        } else {
            firebase.observeClientWorkflowTasks(user.id)
        },
    )
}

/*
 * Supplies project lists to a collector, using fixed demo data or a per-user stream built by
 * projectsTransform.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.model.Project
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

internal suspend fun ClientViewModel.emitProjects(collector: FlowCollector<List<Project>>, demoMode: Boolean) {
    // flowOf emits demoProjects exactly once and then completes, so in demo mode the collector
    // gets a single list and later changes to that list are not seen.
    collector.emitAll(if (demoMode) flowOf(DemoRepository.demoProjects) else _currentUser.filterNotNull().transformLatest(projectsTransform(this)))
}

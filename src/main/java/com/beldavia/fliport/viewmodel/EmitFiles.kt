/*
 * Supplies the file list to a collector, taken from the demo repository or from a per-user stream
 * built by filesTransform.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformLatest

internal suspend fun ClientViewModel.emitFiles(collector: FlowCollector<List<FileItem>>, demoMode: Boolean) {
    // demoMode is read once per call, so later mode changes do not switch source; transformLatest
    // cancels the previous user's stream when a new non-null user arrives, while a null is simply
    // dropped.
    collector.emitAll(if (demoMode) DemoRepository.files else _currentUser.filterNotNull().transformLatest(filesTransform(this)))
}

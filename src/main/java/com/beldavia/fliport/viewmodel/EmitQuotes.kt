/*
 * Supplies quote lists to a collector, from the demo repository or by delegating each signed-in
 * user to emitClientQuotes.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.model.Quote
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformLatest

internal suspend fun ClientViewModel.emitQuotes(collector: FlowCollector<List<Quote>>, demoMode: Boolean) {
    // Inside transformLatest, this is the inner collector, so each new non-null user cancels the
    // old quote stream before emitClientQuotes starts the new one.
    collector.emitAll(if (demoMode) DemoRepository.quotes else _currentUser.filterNotNull().transformLatest { user -> emitClientQuotes(this, user) })
}

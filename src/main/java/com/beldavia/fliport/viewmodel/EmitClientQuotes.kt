/*
 * Forwards every quote list that firebase reports for the user's id to the collector, suspending
 * until that stream ends or is cancelled.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Quote
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun ClientViewModel.emitClientQuotes(
    collector: FlowCollector<List<Quote>>,
    user: AppUser,
) {
    collector.emitAll(firebase.observeClientQuotes(user.id))
}

/*
 * Supplies message lists to a collector, from the demo repository or from the signed-in user's
 * stream built by messagesTransform.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.model.Message
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformLatest

internal suspend fun ClientViewModel.emitMessages(collector: FlowCollector<List<Message>>, demoMode: Boolean) {
    // Because filterNotNull drops nulls rather than passing them on, the previous user's inner
    // stream keeps running after sign-out until another non-null user replaces it.
    collector.emitAll(if (demoMode) DemoRepository.messages else _currentUser.filterNotNull().transformLatest(messagesTransform(this)))
}

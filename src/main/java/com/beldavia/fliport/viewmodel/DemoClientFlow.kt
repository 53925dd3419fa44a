/*
 * Wraps an upstream user-list flow so each emitted list gets the demo client placed first.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DemoClientFlow(private val upstream: Flow<List<AppUser>>) : Flow<List<AppUser>> {
    override suspend fun collect(collector: FlowCollector<List<AppUser>>) {
        // Upstream starts only when this flow is collected.
        upstream.collect(DemoClientPrependCollector(collector))
    }
}

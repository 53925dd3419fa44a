/*
 * Forwards each user list with DemoRepository.demoClient placed first and any entries with id
 * demo_client removed.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.model.AppUser

import kotlinx.coroutines.flow.FlowCollector

internal class DemoClientPrependCollector(private val downstream: FlowCollector<List<AppUser>>) : FlowCollector<List<AppUser>> {
    override suspend fun emit(value: List<AppUser>) {
        // Other entries keep their order, and an empty input list becomes a list holding only the
        // demo client.
        val clients = value.filter { it.id != "demo_client" }
        downstream.emit(listOf(DemoRepository.demoClient) + clients)
    }
}

package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.data.DemoRepository
import com.beldavia.fliport.model.AppUser

import kotlinx.coroutines.flow.FlowCollector

internal class DemoClientPrependCollector<T>(private val downstream: FlowCollector<List<AppUser>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any real "demo_client" entry is dropped so the demo client appears exactly once, always
        // at the top.
        val clients = @Suppress("UNCHECKED_CAST") (value as List<AppUser>).filter { it.id != "demo_client" }
        val result = listOf(DemoRepository.demoClient) + clients
        downstream.emit(result)
    }
}

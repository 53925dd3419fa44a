package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.FlowCollector

class ApprovedFilesCollector(
    private val thisUnsafeFlow: FlowCollector<List<FileItem>>
) : FlowCollector<List<FileItem>> {
    /**
     * Each upstream list is filtered and sorted before being forwarded.
     */
    override suspend fun emit(value: List<FileItem>) {
        // Only APPROVED items pass on; an empty or all-unapproved list still emits an empty list
        // downstream.
        val destination = value.filter { it.approvalStatus == FileApprovalStatus.APPROVED }
        val list = destination.sortedWith(ApprovedFilesComparator())
        thisUnsafeFlow.emit(list)
    }
}

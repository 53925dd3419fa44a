/*
 * Keeps only the APPROVED files of each emitted list, sorts them with ApprovedFilesComparator and
 * passes that list to the downstream collector.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.FlowCollector

class ApprovedFilesCollector(
    private val downstream: FlowCollector<List<FileItem>>
) : FlowCollector<List<FileItem>> {
    override suspend fun emit(value: List<FileItem>) {
        val approved = value.filter { it.approvalStatus == FileApprovalStatus.APPROVED }
        downstream.emit(approved.sortedWith(ApprovedFilesComparator()))
    }
}

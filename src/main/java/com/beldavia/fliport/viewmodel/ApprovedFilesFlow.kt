/*
 * Wraps an upstream flow of file lists so that each of its collectors receives only approved,
 * sorted lists through ApprovedFilesCollector.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApprovedFilesFlow(
    private val upstream: Flow<List<FileItem>>
) : Flow<List<FileItem>> {
    override suspend fun collect(collector: FlowCollector<List<FileItem>>) {
        upstream.collect(ApprovedFilesCollector(collector))
    }
}

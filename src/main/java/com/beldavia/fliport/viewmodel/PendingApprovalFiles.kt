/*
 * Narrows each emitted file list to files still waiting on approval.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<List<FileItem>>.pendingApprovalFiles(): Flow<List<FileItem>> =
    map { files ->
        files.filter { file -> file.requiresApproval && file.approvalStatus == FileApprovalStatus.PENDING }
    }

/*
 * Watches the client's file list and raises notifications for newly shared files and for a rise in
 * files awaiting approval. prevFileCount on ClientViewModel holds the last size seen. A negative
 * value means there is no baseline yet, so the first emission only records the size.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.FlowCollector

class FileCountCollector(
    private val viewModel: ClientViewModel,
) : FlowCollector<List<FileItem>> {
    override suspend fun emit(list: List<FileItem>) {
        val awaitingApproval = list.count {
            it.requiresApproval && it.approvalStatus == FileApprovalStatus.PENDING
        }

        // ── New file delivered ────────────────────────────────────
        if (viewModel.prevFileCount >= 0 && list.size > viewModel.prevFileCount) {
            // list.first() cannot throw here, because the list has grown past a count that is not
            // negative.
            viewModel.notify(
                "fliport_files",
                "📎 New file from the studio",
                "${list.first().name} has been shared with you",
            )
        }

        if (viewModel.prevFileCount >= 0 && awaitingApproval > 0) {
            // This reads viewModel.files rather than list, so the baseline comes from the view
            // model's stored state.
            val pendingApprovalCount = viewModel.files.value.count {
                it.requiresApproval && it.approvalStatus == FileApprovalStatus.PENDING
            }
            // Notifies only if more files await approval than in the prior files state. Example:
            // 2 already pending, 1 new file, 3 awaiting gives 3 > 2.
            if (awaitingApproval > pendingApprovalCount) {
                // Names the first pending file in the new list, and falls back to a generic label
                // if none is found.
                val fileName = list.firstOrNull {
                    it.requiresApproval && it.approvalStatus == FileApprovalStatus.PENDING
                }?.name ?: "A file"
                viewModel.notify(
                    "fliport_files",
                    "⏳ File awaiting your approval",
                    "$fileName needs your review",
                )
            }
        }

        // Updated last so that both checks above compare against the previous emission.
        viewModel.prevFileCount = list.size
    }
}

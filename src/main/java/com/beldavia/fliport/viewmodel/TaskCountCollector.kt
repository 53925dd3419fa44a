/*
 * Watches the client's task list and notifies when tasks are added and when more tasks sit in
 * REVIEW waiting on the client. It keeps two baselines on ClientViewModel, prevTaskCount and
 * prevReviewTaskCount, where a negative value means none has been recorded yet.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.ProjectTask
import kotlinx.coroutines.flow.FlowCollector

class TaskCountCollector(
    private val viewModel: ClientViewModel,
) : FlowCollector<List<ProjectTask>> {
    override suspend fun emit(list: List<ProjectTask>) {
        // One predicate serves both the count and the choice of which task's title to show.
        val waitingOnClient = { t: ProjectTask -> t.status == com.beldavia.fliport.model.TaskStatus.REVIEW && t.waitingOn == "client" }
        val reviewCount = list.count(waitingOnClient)

        if (viewModel.prevTaskCount >= 0 && list.size > viewModel.prevTaskCount) {
            // The title comes from the last task in the list, and growth guarantees the list is
            // not empty.
            viewModel.notify(
                "fliport_tasks",
                "✅ New task assigned",
                list.lastOrNull()?.title ?: "A new task has been added to your pipeline",
            )
        }

        // Review count is tracked separately so a task coming to review for the client notifies
        // even when the list size is unchanged.
        if (viewModel.prevReviewTaskCount >= 0 && reviewCount > viewModel.prevReviewTaskCount) {
            // Shows the last matching task. For example, a review count going from 1 to 2 notifies
            // with the title of the later of the two review tasks in the list.
            viewModel.notify(
                "fliport_tasks",
                "👀 Task ready for your review",
                list.lastOrNull(waitingOnClient)?.title
                    ?: "A task needs your approval",
            )
        }

        // Both baselines are saved after the checks so that the next emission compares against
        // this one.
        viewModel.prevTaskCount = list.size
        viewModel.prevReviewTaskCount = reviewCount
    }
}

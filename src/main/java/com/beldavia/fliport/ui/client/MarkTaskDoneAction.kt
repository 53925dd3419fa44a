/*
 * A no-argument callback that asks the view model to mark its task DONE, passing the task's title
 * along with its id.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.viewmodel.ClientViewModel

internal class MarkTaskDoneAction(
    private val viewModel: ClientViewModel,
    private val task: ProjectTask
) : (() -> Unit) {
    override fun invoke() { viewModel.updateTaskStatus(task.id, TaskStatus.DONE, title = task.title) }
}

/*
 * A no-argument callback that writes its task's id into the shared attachingTaskId state.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

import com.beldavia.fliport.model.ProjectTask

internal class SetAttachingTaskIdAction(
    private val task: ProjectTask,
    private val attachingTaskId: MutableState<String?>
) : (() -> Unit) {
    override fun invoke() { attachingTaskId.value = task.id }
}

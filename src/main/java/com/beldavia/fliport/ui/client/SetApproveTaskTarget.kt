/*
 * When invoked, stores the given task in a shared mutable state to mark it as the approval target.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState
import com.beldavia.fliport.model.ProjectTask

private class SetApproveTaskTarget(
    val task: ProjectTask,
    val approveTaskTarget: MutableState<ProjectTask?>
) : () -> Unit {
    override fun invoke() {
        approveTaskTarget.value = task
    }
}

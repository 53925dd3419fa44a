/*
 * Adds a task to a project for client approval, running in a coroutine on the view model's scope.
 * It first looks for an existing task with the same trimmed title and resubmits it if found.
 * Otherwise it creates a new task in review status, uploading the attached file first when one is
 * given. Each path then sends a push notification to the client when a token exists. Failures are
 * written to _opError instead of being thrown, and the upload path moves UploadForegroundService
 * from uploading to success, or resets it on failure.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.FcmSender
import com.beldavia.fliport.util.UploadForegroundService
import kotlinx.coroutines.launch

fun AdminViewModel.createProjectTask(
    title: String,
    fileUri: Uri?,
    fileName: String,
    project: Project,
    description: String
) {
    viewModelScope.launch {
        // Find an existing task with the same title
        val existingTaskId = runCatching { firebase.findTaskByTitle(project.id, title.trim()) }.getOrNull()

        if (existingTaskId != null) {
            // Re-submit existing task to client approval
            runCatching {
                // fileUri and fileName are ignored on this path, and only the existing task id and
                // the trimmed description are passed on.
                firebase.sendTaskForClientApproval(existingTaskId, description.trim())
                // Notify client
                val clientToken = firebase.getUserFcmToken(project.clientId)
                // A null token skips the notification without error, while an exception from send
                // lands in onFailure even though the resubmission already ran.
                if (clientToken != null) FcmSender.send(ctx, clientToken, "Task ready for your approval", title.trim(), "fliport_tasks")
            }.onFailure { _opError.value = it.message }
        } else {
            // Create new task in review status
            if (fileUri != null) {
                UploadForegroundService.setState(UploadState.Uploading(fileName))
                runCatching {
                    // If the upload returns null, no task is created and the failure is reported.
                    val fileLink = uploadFileToDrive(fileUri, fileName, project.clientName) ?: error("Drive upload failed")
                    firebase.createTask(
                        ProjectTask(
                            projectId = project.id,
                            projectTitle = project.title,
                            clientId = project.clientId,
                            title = title.trim(),
                            description = description.trim(),
                            status = TaskStatus.REVIEW,
                            waitingOn = "client",
                            attachedFileUrl = fileLink,
                            attachedFileName = fileName,
                            sortOrder = 999,
                            needsApproval = true
                        )
                    )
                    // Success is set only after the task record is written, so a createTask
                    // failure leads to a reset instead.
                    UploadForegroundService.setState(UploadState.Success(fileName))
                    val clientToken = firebase.getUserFcmToken(project.clientId)
                    if (clientToken != null) FcmSender.send(ctx, clientToken, "Task ready for your approval", title.trim(), "fliport_tasks")
                }.onFailure { e ->
                    _opError.value = e.message
                    // This reset covers upload, createTask and notification failures alike, so a
                    // notification error after Success also clears the state.
                    UploadForegroundService.resetState()
                }
            } else {
                // No file
                runCatching {
                    firebase.createTask(
                        ProjectTask(
                            projectId = project.id,
                            projectTitle = project.title,
                            clientId = project.clientId,
                            title = title.trim(),
                            description = description.trim(),
                            status = TaskStatus.REVIEW,
                            waitingOn = "client",
                            sortOrder = 999,
                            needsApproval = true
                        )
                    )
                    val clientToken = firebase.getUserFcmToken(project.clientId)
                    if (clientToken != null) FcmSender.send(ctx, clientToken, "Task ready for your approval", title.trim(), "fliport_tasks")
                }.onFailure { _opError.value = it.message }
            }
        }
    }
}

package com.beldavia.fliport.model

/**
 * Every property has a default, so Kotlin generates a no-argument constructor. Empty strings mark
 * absent values, such as a task with no attached file or no client comment.
 */
data class ProjectTask(
	val id: String = "",
	val projectId: String = "",
	val projectTitle: String = "",
	val clientId: String = "",
	val title: String = "",
	val description: String = "",
	val status: TaskStatus = TaskStatus.TODO,
	/** True when the task requires the client's sign-off. */
	val needsApproval: Boolean = false,
	/** Who the task is waiting on; defaults to "studio". */
	val waitingOn: String = "studio",
	val dueLabel: String = "",
	val assignee: String = "",
	val fileId: String = "",
	val attachedFileUrl: String = "",
	val attachedFileName: String = "",
	val attachedFileThumbnailUrl: String = "",
	val sortOrder: Int = 0,
	/** True when the admin created this task. */
	val createdByAdmin: Boolean = false,
	/** Optional comment from the client. */
	val clientComment: String = "",
)

/*
 * Describes one project; every property defaults, including createdAt, which takes the current
 * time when each instance is built, and the task counts are stored rather than derived.
 */
package com.beldavia.fliport.model

import com.google.firebase.Timestamp

data class Project(
    val id: String = "",
    val title: String = "",
    val clientId: String = "",
    val clientName: String = "",
    val status: ProjectStatus = ProjectStatus.ACTIVE,
    val progress: Int = 0,
    val tasksOpen: Int = 0,      // open task count
    val tasksDone: Int = 0,      // completed task count
    val dueLabel: String = "",
    val lead: String = "",
    val colorHex: String = "#FFA500",
    val createdAt: Timestamp = Timestamp.now(),
    val description: String = "",
    val pinned: Boolean = false
)

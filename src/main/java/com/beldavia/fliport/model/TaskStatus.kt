package com.beldavia.fliport.model

/**
 * A task's place in the workflow; SUBMITTED marks work handed in with files, REVIEW waits on
 * whoever waitingOn names.
 */
enum class TaskStatus { TODO, IN_PROGRESS, SUBMITTED, REVIEW, DONE }

/*
 * Lists the four states a Project's status can take, defaulting to ACTIVE.
 */
package com.beldavia.fliport.model

enum class ProjectStatus {
    ACTIVE,
    ON_HOLD,
    REVIEW,
    COMPLETED
}

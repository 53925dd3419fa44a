/*
 * Orders project tasks by ascending sortOrder; tasks with equal sortOrder compare as equal.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.ProjectTask
import java.util.Comparator
import kotlin.comparisons.compareValues

class ProjectTasksBySortOrder : Comparator<ProjectTask> {
    override fun compare(a: ProjectTask, b: ProjectTask): Int = compareValues(a.sortOrder, b.sortOrder)
}

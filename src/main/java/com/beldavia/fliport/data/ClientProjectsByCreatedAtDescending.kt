/*
 * Orders projects by createdAt, newest first, because b's value is compared before a's.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.Project
import java.util.Comparator
import kotlin.comparisons.compareValues

class ClientProjectsByCreatedAtDescending : Comparator<Project> {
    override fun compare(a: Project, b: Project): Int = compareValues(b.createdAt, a.createdAt)
}

/*
 * Sorts files newest first, because b's uploadedAt is compared against a's, which reverses the
 * ascending order.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileItem
import kotlin.comparisons.compareValues

class ApprovedFilesComparator : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int =
        compareValues(b.uploadedAt, a.uploadedAt)
}

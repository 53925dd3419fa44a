/*
 * Orders files by uploadedAt, latest first, because b's value is compared before a's.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.FileItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class ClientFilesByUploadedAtDescending : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int = compareValues(b.uploadedAt, a.uploadedAt)
}

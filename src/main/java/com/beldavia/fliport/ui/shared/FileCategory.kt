package com.beldavia.fliport.ui.shared

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isPdfFile

/** How a file is shown: images and PDFs in the app, anything else in another app. */
enum class FileCategory { IMAGE, PDF, OTHER }

/** The category of this file, decided by its extension. */
val FileItem.category: FileCategory
    get() = when {
        isImageFile(ext) -> FileCategory.IMAGE
        isPdfFile(ext) -> FileCategory.PDF
        else -> FileCategory.OTHER
    }

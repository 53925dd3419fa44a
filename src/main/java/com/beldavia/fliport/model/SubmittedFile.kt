package com.beldavia.fliport.model

/** One file handed in with a task. */
data class SubmittedFile(
    val driveFileId: String = "",
    val driveWebViewLink: String = "",
    val fileName: String = "",
    val description: String = ""
)

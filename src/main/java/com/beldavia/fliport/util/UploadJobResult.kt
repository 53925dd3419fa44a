package com.beldavia.fliport.util

// Result returned by an upload job run in the foreground service
data class UploadJobResult(val fileName: String)

/*
 * Models an upload as one closed set of states: idle, uploading, succeeded or failed.
 */
package com.beldavia.fliport.viewmodel

sealed class UploadState {
    /**
     * Idle is a single shared instance that carries no data.
     */
    object Idle : UploadState()
    data class Uploading(
        val fileName: String,
        val progress: Float = 0f,
        val totalBytes: Long = -1L
    ) : UploadState()
    data class Success(val fileName: String) : UploadState()
    data class Error(val message: String) : UploadState()
}

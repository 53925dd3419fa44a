/*
 * Writes each download progress value into a MutableState, so Compose code that reads it updates.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

internal class DownloadProgressReporter(private val downloadProgress: MutableState<Float?>) :
    (Float) -> Unit {
    override fun invoke(progress: Float) {
        downloadProgress.value = progress
    }

}

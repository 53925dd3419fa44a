/*
 * Wraps a Compose state as the Float progress callback, storing each reported value.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

internal class DownloadProgressListener(private val downloadProgress: MutableState<Float?>) : ((Float) -> Unit) {
    override fun invoke(progress: Float) { downloadProgress.value = progress }
}

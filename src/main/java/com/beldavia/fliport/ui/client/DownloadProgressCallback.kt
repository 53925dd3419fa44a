/*
 * Stores each progress value passed to this Float listener into the shared downloadProgress state.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

internal class DownloadProgressCallback(
    private val downloadProgress: MutableState<Float?>
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        downloadProgress.value = progress
    }
}

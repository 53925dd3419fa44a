/*
 * Shows upload results as snackbars: a flow of UploadState values is collected into this class,
 * which shows a message for success or error and ignores every other state.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.material3.SnackbarHostState
import com.beldavia.fliport.viewmodel.UploadState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [UploadState] emissions and turns
 * [UploadState.Success]/[UploadState.Error] into snackbars.
 */
internal class UploadStateCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<UploadState> {
    /**
     * showSnackbar suspends until its snackbar is dismissed or times out, so each emit holds back
     * the next upload state until its message is gone.
     */
    override suspend fun emit(value: UploadState) {
        when (value) {
            is UploadState.Success -> snackbarHostState.showSnackbar("✅ ${value.fileName} sent to studio")
            is UploadState.Error -> snackbarHostState.showSnackbar(value.message)
            else -> Unit
        }
    }
}

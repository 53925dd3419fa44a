package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState

// ── State accessors the client's download fragments call; each one stands for `state.value = v` ──

internal fun <T> setDownloadingFileId(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> setDownloadProgress(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> setPreviewFile(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> setPreviewUri(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> setPdfFile(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> setPdfLocalFile(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> setDownloadError(state: MutableState<T>, v: T) { state.value = v }

internal fun <T> writeDownloadingFileId(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> writeDownloadProgress(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> writePreviewFile(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> writePreviewUri(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> writePdfFile(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> writePdfLocalFile(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> writeDownloadError(state: MutableState<T>, v: T) { state.value = v }

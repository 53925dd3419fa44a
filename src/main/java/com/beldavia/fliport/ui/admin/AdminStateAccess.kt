package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// ── State accessors the admin fragments call; each one stands for `state.value` ──

internal fun <T> readDownloadingFileId(state: State<T>): T = state.value
internal fun <T> getFileUri(state: State<T>): T = state.value
internal fun <T> getFileName(state: State<T>): T = state.value
internal fun <T> getUploadState(state: State<T>): T = state.value

internal fun <T> MutableState<T>.writeDownloadingFileId(v: T) { value = v }
internal fun <T> MutableState<T>.writeFileDownloadProgress(v: T) { value = v }
internal fun <T> MutableState<T>.writePreviewFile(v: T) { value = v }
internal fun <T> MutableState<T>.writePreviewUri(v: T) { value = v }
internal fun <T> MutableState<T>.writePdfFile(v: T) { value = v }
internal fun <T> MutableState<T>.writePdfLocalFile(v: T) { value = v }
internal fun <T> MutableState<T>.writeDownloadError(v: T) { value = v }

internal fun <T> setSelectedPreset(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> setTaskTitle(state: MutableState<T>, v: T) { state.value = v }
internal fun <T> setTaskDesc(state: MutableState<T>, v: T) { state.value = v }

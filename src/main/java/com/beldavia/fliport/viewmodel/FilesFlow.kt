/*
 * Builds the transformLatest lambda that, for one user, forwards every file list from
 * firebase.observeClientFiles for that user's id downstream. emitAll suspends until that source
 * ends or a newer user cancels it.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun ClientViewModel.emitClientFiles(collector: FlowCollector<List<FileItem>>, user: AppUser) {
    collector.emitAll(firebase.observeClientFiles(user.id))
}

/** The transformLatest step that follows one user's files. */
internal fun filesTransform(viewModel: ClientViewModel): suspend FlowCollector<List<FileItem>>.(AppUser) -> Unit =
    { user -> viewModel.emitClientFiles(this, user) }

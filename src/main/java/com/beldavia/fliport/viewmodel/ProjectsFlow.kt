/*
 * Supplies the transformLatest lambda that forwards each project list from
 * firebase.observeClientProjects for one user's id to the downstream collector. It suspends in
 * emitAll until that source ends or a newer user cancels it.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Project
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun ClientViewModel.emitClientProjects(collector: FlowCollector<List<Project>>, user: AppUser) {
    collector.emitAll(firebase.observeClientProjects(user.id))
}

/** The transformLatest step that follows one user's projects. */
internal fun projectsTransform(viewModel: ClientViewModel): suspend FlowCollector<List<Project>>.(AppUser) -> Unit =
    { user -> viewModel.emitClientProjects(this, user) }

/*
 * Handles each update of the current user. It raises an activation notification when the status
 * moves to ACTIVE, then stores the status and the user on ClientViewModel and marks the user as
 * initialized.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.UserStatus
import kotlinx.coroutines.flow.FlowCollector

class CurrentUserCollector(
    private val viewModel: ClientViewModel,
) : FlowCollector<AppUser?> {
    override suspend fun emit(user: AppUser?) {
        // A null previous status never triggers, so a user who is already active when no status
        // has been recorded yet stays silent.
        if (viewModel.prevUserStatus != null &&
            viewModel.prevUserStatus != UserStatus.ACTIVE &&
            user?.status == UserStatus.ACTIVE
        ) {
            viewModel.notify(
                "fliport_quotes",
                "🎉 Account Activated!",
                "Your Kestrel Motion account is now active",
            )
        }
        // This is recorded after the check so that the next emission compares against this one.
        viewModel.prevUserStatus = user?.status
        viewModel._currentUser.value = user
        viewModel._userInitialized.value = true
    }
}

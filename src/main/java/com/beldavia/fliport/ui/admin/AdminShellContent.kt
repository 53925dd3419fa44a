/*
 * Builds the admin screen's body as a lambda that receives scaffold padding, and picks which tab
 * composable to show from the shared tab state. Tab switches made from the home tab write back
 * into that same MutableState, so the caller and this switch stay in step. The file highlight id
 * is read only while the files tab is shown.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel

/**
 * The function returns a composable instead of drawing directly, so a caller can pass it as a
 * content slot that supplies inner padding. That padding is applied once, on the wrapping Box.
 */
@Composable
internal fun adminShellContent(
    viewModel: AdminViewModel,
    authViewModel: AuthViewModel,
    drawerState: DrawerState,
    onNavigateToQuotes: () -> Unit,
    onNavigateToServices: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onViewAsClient: (clientId: String, clientName: String) -> Unit,
    onOpenChat: (clientId: String, clientName: String) -> Unit,
    tab: MutableState<AdminTab>,
    highlightFileIdState: State<String?>,
): @Composable (PaddingValues) -> Unit = { innerPadding ->
    Box(Modifier.padding(innerPadding), contentAlignment = Alignment.TopStart) {
        // Reading tab.value inside the composable means this switch recomposes whenever any branch
        // changes the tab.
        when (tab.value) {
            // Only the home tab gets callbacks that switch tabs inside the shell. Its project
            // shortcut stores the project on the view model before calling onViewAsClient, which
            // carries only the client id and name.
            AdminTab.HOME     -> AdminHomeTab(
                viewModel, authViewModel, drawerState,
                onNavigateToQuotes, onNavigateToServices, onNavigateToSettings,
                onViewAsClient, { tab.value = AdminTab.PROJECTS },
                onViewAsClientByProject = { project ->
                    viewModel.setAdminViewProject(project)
                    onViewAsClient(project.clientId, project.clientName)
                },
                onNavigateToClients = { tab.value = AdminTab.CLIENTS },
                onNavigateToFiles = { tab.value = AdminTab.FILES },
            )
            AdminTab.CLIENTS  -> AdminClientsTab(viewModel, onOpenChat, onViewAsClient)
            AdminTab.PROJECTS -> AdminProjectsTab(viewModel, drawerState, onViewAsClient)
            // The highlight id may be null and is passed through unchanged.
            AdminTab.FILES    -> AdminFilesTab(viewModel, drawerState, highlightFileIdState.value)
            AdminTab.INBOX    -> AdminInboxTab(viewModel, onOpenChat, drawerState)
        }
    }
}

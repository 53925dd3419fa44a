/*
 * Renders the main content of the client portal under the padding it is given, optionally topped
 * by an admin banner, with one screen picked by the current tab. The selected tab is a shared
 * mutable state: reading it here chooses the screen, and the screens' navigation and back
 * callbacks write to it to switch tabs. The file highlight is read from a separate state and
 * passed to the files screen.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.ui.admin.AdminChatScreen
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Implements a composable function type, so an instance can be passed wherever a content lambda
 * taking padding is expected; state holders are kept, not their values, so each read happens
 * inside invoke.
 */
internal class ClientPortalShellBody(
    private val isAdminView: Boolean,
    private val onExitAdminView: () -> Unit,
    private val user: State<AppUser?>,
    private val viewModel: ClientViewModel,
    private val authViewModel: AuthViewModel,
    private val drawerState: DrawerState,
    private val adminViewModel: AdminViewModel?,
    private val selectedTab: MutableState<ClientTab>,
    private val highlightFileId: State<String?>
) : @Composable ((PaddingValues) -> Unit) {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The padding goes on before fillMaxSize, so the column fills only the area inside the
        // given insets.
        Column(modifier = Modifier.padding(padding).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The banner appears only in admin view; otherwise the tab area starts at the top.
            if (isAdminView) {
                Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFF12111E)) {
                    AdminViewBanner(onExit = onExitAdminView, user = user)
                }
            }
            // weight(1f) gives the tab area all the height the banner leaves, so the banner keeps
            // its natural height.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Reading the tab value here ties this screen choice to that state, so any
                // callback that sets it swaps the screen.
                when (selectedTab.value) {
                    ClientTab.HOME -> HomeTab(viewModel = viewModel, authViewModel = authViewModel, drawerState = drawerState, isAdminView = isAdminView, onNavigateTo = { tab -> selectedTab.value = tab })
                    ClientTab.PROJECTS -> ProjectsTab(viewModel = viewModel, drawerState = drawerState, isAdminView = isAdminView, adminViewModel = adminViewModel)
                    ClientTab.TASKS -> TasksTab(viewModel = viewModel, drawerState = drawerState, isAdminView = isAdminView, adminViewModel = adminViewModel)
                    // The highlight id is read at this point, so FilesTab receives the current
                    // value on each recomposition.
                    ClientTab.FILES -> FilesTab(viewModel = viewModel, drawerState = drawerState, isAdminView = isAdminView, adminViewModel = adminViewModel, highlightFileId = highlightFileId.value)
                    ClientTab.INBOX -> {
                        val u = user.value
                        // Admin chat needs the admin view model and a loaded user; if either is
                        // null, even in admin view, the client inbox is shown.
                        if (isAdminView && adminViewModel != null && u != null) {
                            AdminChatScreen(
                                vm = adminViewModel,
                                clientId = u.id,
                                clientName = u.name,
                                onBack = { selectedTab.value = ClientTab.HOME },
                                onHighlightFile = { fileId ->
                                    adminViewModel.setHighlightFileId(fileId)
                                    selectedTab.value = ClientTab.FILES
                                }
                            )
                        } else {
                            // Like the admin branch, choosing a file sets the highlight, here on
                            // the client view model, and opens FILES.
                            InboxTab(viewModel = viewModel, onClose = { selectedTab.value = ClientTab.HOME }, onNavigateToFile = { fileId -> viewModel.setHighlightFileId(fileId); selectedTab.value = ClientTab.FILES })
                        }
                    }
                    // Back from services or settings always returns to HOME.
                    ClientTab.SERVICES -> ClientServicesScreen(viewModel = viewModel, onBack = { selectedTab.value = ClientTab.HOME })
                    ClientTab.SETTINGS -> ClientSettingsScreen(authViewModel = authViewModel, clientViewModel = viewModel, onBack = { selectedTab.value = ClientTab.HOME })
                }
            }
        }
    }
}

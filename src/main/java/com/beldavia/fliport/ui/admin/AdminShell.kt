/*
 * Builds the admin's top-level layout: a modal drawer that wraps a scaffold, whose bottom bar
 * switches between AdminTab entries, plus tab wrappers that give each tab its own top bar. The
 * selected tab is saveable state inside AdminShell. It is passed with the drawer state, the
 * highlight state and every callback to adminShellContent, which supplies the scaffold's body.
 * AdminTabTopBar takes that same DrawerState, so its menu button opens the drawer the shell owns.
 * A newly set highlightFileId from the AdminViewModel forces the Files tab. Drawer entries start
 * closing the drawer and then call the callback they were given.
 */
package com.beldavia.fliport.ui.admin

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DesignServices
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

// ── Shell ─────────────────────────────────────────────────────────────────────

/**
 * The admin's home: the five [AdminTab]s in a bottom bar and a drawer to Quotes, Services,
 * Settings and log out. A file highlighted from a chat opens the Files tab.
 */
@Composable
fun AdminShell(
    adminViewModel: AdminViewModel,
    authViewModel: AuthViewModel,
    onQuotesClick: () -> Unit,
    onServicesClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onClientChat: (clientId: String, clientName: String) -> Unit,
    onClientView: (clientId: String, clientName: String) -> Unit,
) {
    // The drawer starts closed each time the shell enters composition, and unlike the tab below it
    // is not saved across recreation.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the chosen tab across configuration changes and saved-state restore;
    // AdminTab.HOME is the starting tab.
    val tab = rememberSaveable { mutableStateOf(AdminTab.HOME) }
    // Kept as a State rather than a delegated value because the State object itself is handed on
    // to adminShellContent.
    val highlightFileId = adminViewModel.highlightFileId.collectAsState()

    // Keyed on the id, so the effect reruns only when the id changes. A new non-null id jumps to
    // Files. Going back to null leaves the current tab alone, and the same id emitted twice in a
    // row does not switch again.
    LaunchedEffect(highlightFileId.value) {
        if (highlightFileId.value != null) tab.value = AdminTab.FILES
    }

    // Each drawer entry closes the drawer first, so it is shut on return.
    fun closeThen(action: () -> Unit) {
        // close() is a suspending animation and so needs a coroutine; action() then runs at once,
        // while the close animation is still under way.
        scope.launch { drawerState.close() }
        action()
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = surface) {
                Spacer(Modifier.height(16.dp))
                Text("Fliport Admin", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
                DrawerEntry("Quotes", Icons.Default.Receipt) { closeThen(onQuotesClick) }
                DrawerEntry("Services", Icons.Default.DesignServices) { closeThen(onServicesClick) }
                DrawerEntry("Settings", Icons.Default.Settings) { closeThen(onSettingsClick) }
                // Logout goes through the same helper, with the view model's logout passed as a
                // function reference.
                DrawerEntry("Log out", Icons.AutoMirrored.Filled.Logout) { closeThen(authViewModel::logout) }
            }
        }
    ) {
        // The bottom bar writes the tab state that adminShellContent also receives, so the
        // selected item and the shown body share one value.
        Scaffold(
            containerColor = pageBg,
            bottomBar = {
                NavigationBar(containerColor = surface) {
                    // One item per AdminTab entry, in declaration order; tapping an item only sets
                    // the shared tab state.
                    AdminTab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab.value == t,
                            onClick = { tab.value = t },
                            icon = { Icon(t.icon, null) },
                            label = { Text(t.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = orange, selectedTextColor = orange, indicatorColor = orangeContainer
                            )
                        )
                    }
                }
            },
            content = adminShellContent(
                adminViewModel, authViewModel, drawerState,
                onQuotesClick, onServicesClick, onSettingsClick,
                onClientView, onClientChat, tab, highlightFileId
            )
        )
    }
}

/**
 * A drawer row that is never marked selected, because the drawer is used only to launch other
 * screens.
 */
@Composable
private fun DrawerEntry(label: String, icon: ImageVector, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        icon = { Icon(icon, null, tint = inkDim) },
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp)
    )
}

/** A tab's top bar: its title and the menu button that opens the shell's drawer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AdminTabTopBar(title: String, drawerState: DrawerState, actions: @Composable () -> Unit = {}) {
    // Each top bar keeps its own scope for the suspending openDrawer call, while the drawer state
    // it opens belongs to the shell.
    val scope = rememberCoroutineScope()
    TopAppBar(
        title = { Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) {
                Icon(Icons.Default.Menu, "Open menu", tint = ink)
            }
        },
        actions = { actions() },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = pageBg)
    )
}

// ── Tabs ──────────────────────────────────────────────────────────────────────

/** The dashboard inside the shell. Its cards reach Clients, Projects, Files, Quotes, Services and Settings. */
@Composable
fun AdminHomeTab(
    viewModel: AdminViewModel,
    authViewModel: AuthViewModel,
    drawerState: DrawerState,
    onNavigateToQuotes: () -> Unit,
    onNavigateToServices: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onViewAsClient: (clientId: String, clientName: String) -> Unit,
    onNavigateToProjects: () -> Unit,
    onViewAsClientByProject: (Project) -> Unit,
    onNavigateToClients: () -> Unit,
    onNavigateToFiles: () -> Unit,
) {
    Scaffold(topBar = { AdminTabTopBar("Home", drawerState) }, containerColor = pageBg) { padding ->
        Box(Modifier.padding(padding)) {
            // Dashboard routes arrive as plain strings and are mapped to the tab callbacks.
            // Because the when has no else branch, a route not listed here is silently ignored.
            AdminDashboardContent(
                viewModel,
                onNavigate = { route ->
                    when (route) {
                        "admin_clients" -> onNavigateToClients()
                        "admin_projects" -> onNavigateToProjects()
                        "admin_files" -> onNavigateToFiles()
                        "admin_quotes" -> onNavigateToQuotes()
                        "admin_services" -> onNavigateToServices()
                        "admin_settings" -> onNavigateToSettings()
                    }
                },
                onViewAsClientByProject = onViewAsClientByProject
            )
        }
    }
}

/** The clients list with the activity's shared [AuthViewModel], which the shell does not pass. */
@Composable
fun AdminClientsTab(
    viewModel: AdminViewModel,
    onOpenChat: (clientId: String, clientName: String) -> Unit,
    onViewAsClient: (clientId: String, clientName: String) -> Unit,
) {
    // viewModel keyed on the activity returns the activity-scoped instance, the same AuthViewModel
    // that other callers get from that activity. The cast throws ClassCastException if the local
    // context is not a ComponentActivity.
    val authViewModel: AuthViewModel = viewModel(LocalContext.current as ComponentActivity)
    AdminClientsScreen(viewModel, authViewModel, onBack = null, onOpenChat = onOpenChat, onViewAsClient = onViewAsClient)
}

/**
 * The Inbox tab: the thread list under a top bar whose menu button opens the shell's drawer;
 * opening a thread goes straight to onOpenChat.
 */
@Composable
fun AdminInboxTab(
    viewModel: AdminViewModel,
    onOpenChat: (clientId: String, clientName: String) -> Unit,
    drawerState: DrawerState,
) {
    Scaffold(topBar = { AdminTabTopBar("Inbox", drawerState) }, containerColor = pageBg) { padding ->
        Box(Modifier.padding(padding)) { AdminThreadList(viewModel, onOpenChat) }
    }
}

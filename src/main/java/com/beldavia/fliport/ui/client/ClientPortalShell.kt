/*
 * Builds the client portal frame: a modal drawer headed by the signed-in user's name and email and
 * listing every ClientTab, wrapped around a Scaffold whose snackbar host shows upload states and
 * operation errors. The selected tab lives in one remembered state. The drawer items write it and
 * the body reads it, so a pick in the drawer switches the body and then closes the drawer from a
 * coroutine. The highlighted file id comes from the admin view model when admin view mode is on
 * and one is supplied, otherwise from the client view model. AdminViewBanner draws the admin view
 * strip, and ClientTabHeader is the per-tab title row whose button opens the same shared drawer.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlinx.coroutines.launch

// ── Client portal shell ───────────────────────────────────────────────────────

/**
 * The client portal: a drawer with the [ClientTab] entries and log out, a snackbar for uploads and
 * errors, and the tab body. In admin view the admin's highlight is used and a banner offers exit.
 */
@Composable
fun ClientPortalShell(
    clientViewModel: ClientViewModel,
    authViewModel: AuthViewModel,
    isAdminViewMode: Boolean = false,
    onExitAdminView: () -> Unit = {},
    adminViewModel: AdminViewModel? = null
) {
    // Starts closed. The drawer items close it after a pick, and ClientTabHeader's button opens
    // it, both from launched coroutines.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Click handlers are not coroutines, so the drawer close they trigger runs in a coroutine
    // launched from this composition-bound scope.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // HOME on first composition. It is kept across recompositions only, because plain remember
    // does not survive a configuration change.
    val selectedTab = remember { mutableStateOf(ClientTab.HOME) }
    // Null until a user is loaded, which the drawer header renders as empty name and email lines.
    val user = clientViewModel.currentUser.collectAsState()
    val opError = clientViewModel.opError.collectAsState()
    // The branch is picked from isAdminViewMode and adminViewModel on each composition. Admin view
    // without an AdminViewModel falls back to the client's highlight.
    val highlightFileId = if (isAdminViewMode && adminViewModel != null) adminViewModel.highlightFileId.collectAsState()
        else clientViewModel.highlightFileId.collectAsState()

    // Keyed on Unit, so the upload collection starts once and lasts as long as the shell stays
    // composed. Each emitted state goes to the collector that holds the snackbar host.
    LaunchedEffect(Unit) { clientViewModel.uploadState.collect(UploadStateCollector(snackbarHostState)) }
    // Restarts whenever the error value changes. showSnackbar suspends until the message is
    // dismissed or times out, so clearOpError runs only after it leaves. A new error arriving
    // meanwhile cancels this run, and that clear is skipped.
    LaunchedEffect(opError.value) {
        opError.value?.let { snackbarHostState.showSnackbar(it); clientViewModel.clearOpError() }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = surface) {
                Text(user.value?.name ?: "", Modifier.padding(start = 24.dp, top = 24.dp), color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(user.value?.email ?: "", Modifier.padding(start = 24.dp, bottom = 12.dp), color = inkDim, fontSize = 12.sp)
                // One item per enum entry, in declaration order. The label is derived from the
                // enum name, so renaming an entry changes its drawer text.
                ClientTab.entries.forEach { tab ->
                    NavigationDrawerItem(
                        label = { Text(tab.label) },
                        selected = selectedTab.value == tab,
                        onClick = { selectedTab.value = tab; scope.launch { drawerState.close() } },
                        modifier = Modifier.padding(horizontal = 12.dp),
                        colors = NavigationDrawerItemDefaults.colors(selectedContainerColor = orangeContainer)
                    )
                }
                // The admin leaves through the banner, so log out is only offered to the client.
                if (!isAdminViewMode) {
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // ClientDashboardTopBarAction returns a RowScope extension, which is
                        // invoked here with this Row's scope so it sits before the label.
                        ClientDashboardTopBarAction(authViewModel)(this)
                        Text("Log out", color = ink, fontSize = 14.sp)
                    }
                }
            }
        }
    ) {
        // The body gets the same drawerState and selectedTab instances as the drawer, so both act
        // on one drawer and one tab selection.
        val body = ClientPortalShellBody(
            isAdminView = isAdminViewMode, onExitAdminView = onExitAdminView, user = user,
            viewModel = clientViewModel, authViewModel = authViewModel, drawerState = drawerState,
            adminViewModel = adminViewModel, selectedTab = selectedTab, highlightFileId = highlightFileId
        )
        // Called through its own type: the body's invoke is not reachable as a plain lambda.
        Scaffold(containerColor = pageBg, snackbarHost = { SnackbarHost(snackbarHostState) }) { padding -> body(padding) }
    }
}

/** "Home", "Projects", ... for the drawer. */
private val ClientTab.label: String get() = name.lowercase().replaceFirstChar { it.uppercase() }

/** Dark strip shown above the tabs while the admin views a client's portal. */
@Composable
internal fun AdminViewBanner(onExit: () -> Unit, user: State<AppUser?>) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative icon, so no content description is given.
        Icon(Icons.Default.Visibility, null, Modifier.size(16.dp), tint = orange)
        // Falls back to "client" while the user is null. weight(1f) takes the leftover width, so
        // Exit stays at the right edge however long the name is.
        Text("Viewing as ${user.value?.name ?: "client"}", Modifier.weight(1f), color = Color.White, fontSize = 13.sp)
        TextButton(onClick = onExit) { Text("Exit", color = orange, fontWeight = FontWeight.Bold) }
    }
}

/** Title row of a tab with the drawer button. */
@Composable
internal fun ClientTabHeader(title: String, drawerState: DrawerState, action: @Composable RowScope.() -> Unit = {}) {
    // Each header has its own scope, because the click handler cannot call openDrawer directly and
    // runs it in a launched coroutine instead.
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { scope.launch { openDrawer(drawerState) } }, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Menu, "Menu", tint = ink)
        }
        // The weighted title pushes action() to the end of the row. The default action draws
        // nothing.
        Text(title, Modifier.weight(1f).padding(start = 8.dp), color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
        action()
    }
}


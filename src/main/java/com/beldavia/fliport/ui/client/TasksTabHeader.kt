/*
 * Draws the header row at the top of the Tasks list. The row holds a menu button that opens the
 * navigation drawer, the title, and, in the admin view only, an add button. It is an extension on
 * LazyItemScope, so it is placed as an item inside a lazy list. It changes nothing itself beyond
 * opening the given drawer and setting the showAddTask flag.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.ui.theme.ink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.TasksTabHeader(scope: CoroutineScope, drawerState: DrawerState, isAdminView: Boolean, showAddTask: MutableState<Boolean>) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // drawerState.open() is a suspend call that animates the drawer. It is launched in the
        // caller's scope because a click handler cannot suspend.
        IconButton(onClick = { scope.launch { drawerState.open() } }, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Menu, null, tint = ink)
        }
        // weight(1f) lets the title fill the remaining width, so the add button, when present,
        // sits at the far end.
        Text(
            "Tasks",
            Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black
        )
        if (isAdminView) {
            // The button only sets the flag to true. Whatever observes showAddTask shows the
            // add-task UI and is responsible for resetting it.
            IconButton(onClick = { showAddTask.value = true }, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Default.Add, null, tint = ink)
            }
        }
    }
}

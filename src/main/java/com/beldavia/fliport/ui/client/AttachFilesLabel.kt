/*
 * Draws the inside of a row that prompts for attachments: a paperclip icon, an 8 dp gap, then a
 * one-line label built from the shared picked-files state.
 */
package com.beldavia.fliport.ui.client

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.Pair

internal class AttachFilesLabel(
    private val pickedFiles: MutableState<List<Pair<Uri, String>>>
) {
    /**
     * Reading pickedFiles.value here makes the label recompose whenever the picked list changes.
     */
    @Composable
    fun RowScope.invoke() {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        // An empty list shows the optional prompt, one file gives "1 file selected — tap to add
        // more", and three give "3 files selected…". The text is cut with an ellipsis to fit one
        // line.
        Text(
            text = if (pickedFiles.value.isEmpty()) "Attach files (optional)" else "${pickedFiles.value.size} file${if (pickedFiles.value.size > 1) "s" else ""} selected — tap to add more",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

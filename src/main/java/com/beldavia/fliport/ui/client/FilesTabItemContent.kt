/*
 * Draws the Quote PDFs section as one lazy-list item: a header row with a receipt icon and label,
 * a horizontally scrolling row with one entry per accepted quote, then a divider. The quotes,
 * admin settings state and context are captured at construction and passed unchanged to
 * FilesTabRowContent, which builds each entry, so this class only lays out the section.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.success

// ── Files tab ─────────────────────────────────────────────────────────────────

internal class FilesTabItemContent(
    private val acceptedQuotesForFiles: List<Quote>,
    private val adminSettingsForFiles: State<AdminSettings?>,
    private val context: Context
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A null content description marks the icon as decorative, and the label beside it
            // carries the meaning.
            Icon(Icons.Default.Receipt, null, modifier = Modifier.size(15.dp), tint = success)
            Text(
                "Quote PDFs",
                color = ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The 16dp horizontal padding matches the header's start and end inset, so the first entry
        // lines up with the icon.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // items hands each index from 0 up to but not including the list size to
            // FilesTabRowContent; an empty list leaves only the header and the divider.
            items(acceptedQuotesForFiles.size, itemContent = FilesTabRowContent(acceptedQuotesForFiles, adminSettingsForFiles, context))
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = border
        )
    }


}

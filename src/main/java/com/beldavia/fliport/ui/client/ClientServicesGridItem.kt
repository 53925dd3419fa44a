/*
 * Renders the block shown above the full service list in a lazy grid cell: a check-icon header, a
 * horizontally scrolling row of accepted quote cards, a divider, then the "All Services" heading.
 * The quotes, settings state and context are fixed at construction. Content reads
 * adminSettings.value while composing, so a studio name change reaches both the cards and any PDF
 * made afterwards. A card tap hands its quote to generateQuotePdf, and a toast appears only when
 * that callback receives null.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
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
import com.beldavia.fliport.ui.admin.generateQuotePdf
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.success

/**
 * Approved Quotations section rendered as a grid item of the client
 * services screen. Shows a horizontal row of {@link AcceptedQuoteCard}s
 * followed by the "All Services" header.
 *
 * Tapping a card generates the quote PDF via {@code generateQuotePdf}.
 */
internal class ClientServicesGridItem(
    private val acceptedQuotes: List<Quote>,
    private val adminSettings: State<AdminSettings>,
    private val ctx: Context,
) {
    @Composable
    fun Content(item:  LazyGridItemScope) {
        // The horizontal padding is applied first and the top padding is added on top of it,
        // giving 16dp on the left, right and top and none at the bottom.
        Column(Modifier.padding(horizontal = 16.dp).padding(top = 16.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // A null content description marks the icon as decorative, so accessibility
                // services read only the text beside it.
                Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp), tint = success)
                Text("Approved Quotations", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = ink)
            }
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The list is walked by index over the quotes captured at construction. An empty
                // list gives an empty row, but both headings still appear.
                items(acceptedQuotes.size) { i ->
                    AcceptedQuoteCard(acceptedQuotes[i], adminSettings.value.studioName) { q ->
                        generateQuotePdf(ctx, q, adminSettings.value.studioName) { f ->
                            if (f == null) Toast.makeText(ctx, "Failed to generate PDF", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(color = border)
            // Together with the 8dp top padding on the heading, this leaves 12dp between the
            // divider and "All Services".
            Spacer(Modifier.height(4.dp))
            Text("All Services", fontSize = 15.sp, fontWeight = FontWeight.Bold,
                color = ink, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/*
 * Shows the studio's service catalogue in a two-column grid under a top bar with a back action.
 * Quotes are narrowed to those ACCEPTED or PAID. When any remain, a full-width item above the
 * services renders them through ClientServicesGridItem, which is given the quotes, the admin
 * settings state and the context. An empty service list adds a full-width empty state, and the
 * grid is never blank. Each service becomes a card with an image or a placeholder icon, a title,
 * an optional description and duration, and a starting price. AcceptedQuoteCard is a separate card
 * for one quote; a tap on it hands the quote back to its caller.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.viewmodel.ClientViewModel

// ── Services ──────────────────────────────────────────────────────────────────

/** The studio's services, with the client's accepted quotations (PDF on tap) above them. */
@Composable
fun ClientServicesScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val services by viewModel.services.collectAsState()
    val quotes by viewModel.quotes.collectAsState()
    // Kept as State rather than delegated, so the State object itself is passed on and its value
    // is read later by the grid item.
    val adminSettings = viewModel.adminSettings.collectAsState()
    val ctx = LocalContext.current
    // Recomputed from the latest quotes on every recomposition. Other statuses, such as AWAITING,
    // never appear here.
    val acceptedQuotes = quotes.filter { it.status == QuoteStatus.ACCEPTED || it.status == QuoteStatus.PAID }

    Scaffold(containerColor = pageBg, topBar = { FlipportTopBar("Services", onBack) }) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (acceptedQuotes.isNotEmpty()) {
                // maxLineSpan makes the item cover both columns. Content is called with the grid
                // item scope.
                item(span = { GridItemSpan(maxLineSpan) }) { ClientServicesGridItem(acceptedQuotes, adminSettings, ctx).Content(this) }
            }
            // Only the services decide the empty state, so accepted quotes can still show above
            // it.
            if (services.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { EmptyState(Icons.Default.Storefront, "No services yet", "The studio's services will appear here") }
            }
            // Items are keyed by service id, so ids must be unique in the list; the lazy grid
            // rejects duplicate keys.
            items(services, key = { it.id }) { service -> ServiceCard(service) }
        }
    }
}

@Composable
private fun ServiceCard(service: Service) {
    Card(Modifier.padding(horizontal = 8.dp), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = surface)) {
        // A fixed 100dp strip. The placeholder icon keeps the same height when there is no image.
        Box(Modifier.fillMaxWidth().height(100.dp).background(surfaceAlt), contentAlignment = Alignment.Center) {
            // An empty url means no image. Crop fills the strip and clips the overflow.
            if (service.imageUrl.isNotEmpty()) AsyncImage(service.imageUrl, service.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Default.Storefront, null, tint = inkMute)
        }
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(service.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            if (service.description.isNotEmpty()) Text(service.description, color = inkDim, fontSize = 11.sp, maxLines = 3)
            // %,.0f groups thousands and drops decimals by rounding, in the default locale. For
            // example, 12500.6 becomes "From K 12,501" in an English locale.
            Text("From K ${String.format("%,.0f", service.priceFrom)}", color = orange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            if (service.duration.isNotEmpty()) Text(service.duration, color = inkMute, fontSize = 11.sp)
        }
    }
}

/** An accepted quote; a tap hands it to [onDownload] for its PDF. */
@Composable
internal fun AcceptedQuoteCard(quote: Quote, studioName: String, onDownload: (Quote) -> Unit) {
    // The card has a fixed 220dp width, and the whole card is the tap target that passes the quote
    // on.
    Card(onClick = { onDownload(quote) }, modifier = Modifier.width(220.dp), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surface)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(quote.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Same format as the service price: for example, an amount of 3000.0 shows as "K
            // 3,000".
            Text("K ${String.format("%,.0f", quote.amount)}", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // Studio name and quote id share one truncated line. An empty studio name leaves the
            // separator first.
            Text("$studioName · ${quote.id}", color = inkMute, fontSize = 11.sp, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(Icons.Default.PictureAsPdf, null, Modifier.size(14.dp), tint = error)
                Text("Quote PDF", color = inkDim, fontSize = 12.sp)
            }
        }
    }
}

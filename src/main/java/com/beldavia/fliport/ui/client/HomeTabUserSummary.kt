/*
 * Renders a payment summary card for the current user from a Compose State holding a nullable
 * AppUser. A header with a receipt badge sits above a divider, then two equal-width columns show
 * the paid and remaining amounts, and a delivery-date row appears only when a date is present.
 * Every value is read through userState.value during composition, so the card recomposes when that
 * State changes. A null user shows both amounts as zero and hides the delivery row.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.success

/**
 * Taking the State rather than an AppUser lets each read of userState.value below register with
 * Compose, so updates to the holder redraw this card.
 */
@Composable
fun HomeTabUserSummary(userState: State<AppUser?>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Modifier order matters here: clip comes before background, so the orange fill takes
            // the 10dp rounded shape instead of painting a square.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(orangeContainer),
                contentAlignment = Alignment.Center
            ) {
                // A null content description marks the icon as decorative, so accessibility
                // services skip it.
                Icon(Icons.Filled.Receipt, null, Modifier.size(16.dp), tint = orange)
            }
            Text("Payment Summary", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ink)
        }

        HorizontalDivider(color = border)

        // Amounts row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both columns use weight(1f), so they split the row's width evenly whatever the text
            // lengths.
            Column(modifier = Modifier.weight(1f)) {
                Text("Paid", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = inkMute)
                // Uses the default locale to group thousands and round to whole units, so 12345.6
                // becomes "K 12,346". A null user falls back to 0.0 and shows "K 0".
                Text(
                    "K ${String.format("%,.0f", userState.value?.amountPaid ?: 0.0)}",
                    fontSize = 20.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, color = success
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("Remaining", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = inkMute)
                // Only a positive remainder turns red; 0.0, a negative value or a null user shows
                // the success colour.
                Text(
                    "K ${String.format("%,.0f", userState.value?.amountRemaining ?: 0.0)}",
                    fontSize = 20.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
                    color = if ((userState.value?.amountRemaining ?: 0.0) > 0) error else success
                )
            }
        }

        // Delivery date
        if (!userState.value?.deliveryDate.isNullOrEmpty()) {
            // Reached only when deliveryDate is neither null nor empty.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.CalendarToday, null, Modifier.size(14.dp), tint = orange)
                Text("Delivery: ", fontSize = 12.sp, color = inkMute)
                // The elvis fallback only satisfies Text's non-null parameter, because the check
                // above already excludes null.
                Text(userState.value?.deliveryDate ?: "", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = ink)
            }
        }
    }
}

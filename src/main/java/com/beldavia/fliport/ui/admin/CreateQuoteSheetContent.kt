/*
 * Renders the form for a new quote inside a sheet, with title, client, expiry, editable line
 * items, a payment choice, a live price breakdown and Cancel/Create actions. All field values live
 * in MutableState holders owned by the caller: each edit writes straight into them, and the
 * resulting recomposition redraws the form. The caller also supplies the running total and the
 * canCreate flag, so this composable neither sums prices nor checks fields itself. Pressing Create
 * builds a Quote from the current state and passes it to onCreate; Cancel only calls onDismiss.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.surfaceAlt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sheet content for creating a new quote.
 * Fields: title, client, expires, line items (with service picker), payment method.
 * Create button is enabled only when [canCreate] is true.
 */
@Composable
internal fun CreateQuoteSheetContent(
    newTitle: MutableState<String>, newClient: MutableState<String>,
    newExpires: MutableState<String>, newLines: MutableState<List<QuoteLine>>,
    newPayment: MutableState<String>, services: List<Service>,
    total: Double, canCreate: Boolean,
    onDismiss: () -> Unit, onCreate: (Quote) -> Unit,
) {
    // Stacks four parts from top to bottom: the handle, the header, the scrollable body and the
    // fixed action row. Only the body scrolls, so the buttons stay in view.
    Column {
        // Drag handle
        Box(modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            contentAlignment = Alignment.Center) {
            // A 40×4 dp rounded bar drawn as a drag cue; nothing here reacts to dragging it.
            Box(modifier = Modifier.width(40.dp).height(4.dp)
                .background(border, RoundedCornerShape(2.dp)))
        }

        Spacer(Modifier.height(4.dp))

        // Header row
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("New Quote", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
            // The header total appears only when it is above zero. The pattern "%,.0f" rounds to
            // whole units and adds grouping separators, so 12345.6 shows as "K 12,346" under an
            // English default locale.
            if (total > 0) Text("K ${"%,.0f".format(total)}", color = orange,
                fontSize = 18.sp, fontWeight = FontWeight.Black)
        }

        // The body below takes weight(1f, fill = false): it shrinks and scrolls when the sheet
        // runs short of height, but it does not stretch to fill space when the content is short.
        HorizontalDivider(color = border)

        // Scrollable form body
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Text is stored exactly as typed; it is trimmed only when the Quote is built on
            // Create.
            OutlinedTextField(
                value = newTitle.value, onValueChange = { newTitle.value = it },
                label = { Text("Quote title *") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )
            OutlinedTextField(
                value = newClient.value, onValueChange = { newClient.value = it },
                label = { Text("Client name *") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )
            // The expiry is free text and is not parsed or checked here; it is copied trimmed into
            // the Quote.
            OutlinedTextField(
                value = newExpires.value, onValueChange = { newExpires.value = it },
                label = { Text("Expires *") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )

            // Line items
            Text("LINE ITEMS", color = inkMute, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

            // Each row's callbacks capture its list index. Edits replace the whole list with a
            // changed copy, because only a new list reference assigned to the MutableState
            // triggers recomposition. Changing the list in place would leave the screen stale.
            newLines.value.forEachIndexed { idx, line ->
                LineItemRow(
                    line = line,
                    services = services,
                    onUpdate = { updated ->
                        newLines.value = newLines.value.toMutableList().also { it[idx] = updated }
                    },
                    onRemove = if (newLines.value.size > 1) ({
                        // onRemove is null whenever only one line is left, which keeps this form
                        // from removing the last line. For example, with two lines, removing one
                        // leaves a single line, and the next composition passes null for it.
                        newLines.value = newLines.value.toMutableList().also { it.removeAt(idx) }
                    }) else null,
                )
            }

            // Appends a QuoteLine built with its default constructor; the new list reference
            // triggers recomposition, so the empty row appears at once.
            TextButton(
                onClick = { newLines.value = newLines.value + QuoteLine() },
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(Icons.Default.Add, contentDescription = "Add", tint = orange,
                    modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Add Another Line Item", color = orange, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold)
            }

            // Payment method
            Text("PAYMENT METHOD", color = inkMute, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The displayed label itself is the stored payment value, and a choice is selected
                // when it equals newPayment exactly. If newPayment holds any other string, neither
                // option is highlighted.
                listOf("Mobile Money", "Bank Transfer").forEach { method ->
                    val selected = newPayment.value == method
                    // weight(1f) gives both options equal width. The clip comes before background
                    // and clickable so that the fill and the touch ripple follow the rounded
                    // corners.
                    Box(
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) orangeContainer else surfaceAlt)
                            .border(1.dp, if (selected) orange else border, RoundedCornerShape(12.dp))
                            .clickable { newPayment.value = method }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(method, color = if (selected) orange else inkDim,
                            fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }

            // Live price breakdown box — shown once at least one line item has a price
            if (newLines.value.any { it.total > 0 }) {
                // The box shows only when some line has a total above zero. Lines with a blank
                // label are left out of the itemized rows, but TOTAL still shows the caller's
                // total, so the listed rows need not add up to it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(orangeContainer, RoundedCornerShape(12.dp))
                        .padding(16.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        newLines.value
                            .filter { it.label.isNotBlank() && it.total > 0 }
                            .forEach { line ->
                                Row(modifier = Modifier.fillMaxWidth()) {
                                    // Builds each row label from the line's label and quantity;
                                    // "Design" with quantity 3 reads "Design ×3".
                                    Text("${line.label} ×${line.quantity}",
                                        color = inkDim, fontSize = 12.sp,
                                        modifier = Modifier.weight(1f))
                                    Text("K ${"%,.0f".format(line.total)}",
                                        color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        // A faded orange divider separates the item rows from the total.
                        HorizontalDivider(color = orange.copy(alpha = 0.3f))
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Text("TOTAL", color = orange, fontSize = 13.sp,
                                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Uses the same whole-unit, grouped format as the header, so both
                            // places show the same figure.
                            Text("K ${"%,.0f".format(total)}", color = orange,
                                fontSize = 15.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }

            // Extra bottom space so the last element does not sit flush against the divider when
            // scrolled to the end.
            Spacer(Modifier.height(8.dp))
        }

        HorizontalDivider(color = border)

        // Action buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cancel only calls onDismiss; it does not reset the state holders, so whether old
            // input remains is up to the caller.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = ink,
                ),
            ) { Text("Cancel", fontWeight = FontWeight.SemiBold, fontSize = 15.sp) }

            // Builds the Quote at the moment of the press. The id is 1000 plus the current epoch
            // milliseconds mod 9000, which always gives a four-digit value from 1000 to 9999; if
            // the remainder is 2345, the id is "3345". The issued date is today's date formatted
            // as day, short month name and four-digit year in the default locale. The lines are
            // passed exactly as they are in state, including any blank rows, and amount is the
            // caller's total.
            Button(
                onClick = {
                    onCreate(Quote(
                        id = (1000 + System.currentTimeMillis() % 9000).toString(),
                        title = newTitle.value.trim(),
                        clientName = newClient.value.trim(),
                        amount = total, lines = newLines.value,
                        issued = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date()),
                        expires = newExpires.value.trim(),
                        paymentMethod = newPayment.value,
                    ))
                },
                modifier = Modifier.weight(2f).height(52.dp),
                enabled = canCreate,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = orange,
                    contentColor = androidx.compose.ui.graphics.Color.Black,
                    disabledContainerColor = orange.copy(alpha = 0.4f),
                    disabledContentColor = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.5f),
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
            ) {
                // The Add icon and the label sit side by side with a 6 dp gap. When canCreate is
                // false, the whole button draws at reduced alpha.
                Icon(Icons.Default.Add, contentDescription = "Create",
                    modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Create Quote", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
        }
    }
}

// ─── Shared field ──────────────────────────────────────────────────────────
// NOTE: fieldColors() is defined in AdminQuotesScreen.kt (same package).

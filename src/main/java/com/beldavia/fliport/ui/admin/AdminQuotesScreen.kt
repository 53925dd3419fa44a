/*
 * Shows the admin's quotes and builds new ones from flows collected from AdminViewModel. Each card
 * passes status picks and PDF requests up to the screen. The screen sends status changes to the
 * view model, and it gives PDF generation a callback that sends any produced file to the Drive
 * save and shows a snackbar either way. The create sheet's form lives in state holders owned by
 * the screen and passed down, so the total and the Create gate are recomputed from that state on
 * every recomposition. fieldColors is internal so the settings screen can use the same field
 * styling.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.viewmodel.AdminViewModel
import kotlinx.coroutines.launch

// ── Main screen ───────────────────────────────────────────────────────────────

/**
 * The quotes list with status changes and "save PDF to Drive", and the create sheet. The sheet's
 * free-text client name is matched (case-insensitively) to a client, whose id the quote is stored
 * with; Create stays disabled until a client matches and a line has a price.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminQuotesScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val quotes by viewModel.quotes.collectAsState()
    val clients by viewModel.clients.collectAsState()
    val services by viewModel.services.collectAsState()
    // Only studioName is used here; it is passed to PDF generation for each quote.
    val settings by viewModel.adminSettings.collectAsState()
    // A non-null value triggers the error snackbar below, and clearOpError resets it afterwards.
    val opError by viewModel.opError.collectAsState()
    val ctx = LocalContext.current
    // showSnackbar suspends, so plain callbacks such as the PDF result need this scope to show a
    // message.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The FAB sets this, and both dismissal and a create reset it. Leaving composition drops the
    // sheet's remembered form, so the next open starts empty.
    var showCreate by remember { mutableStateOf(false) }

    // The effect restarts on each new opError value. showSnackbar suspends until the snackbar goes
    // away, and only then is the error cleared. Clearing sets the key back to null, which restarts
    // the effect as a no-op. If a new error replaces the old one while it is showing, the running
    // effect is cancelled, which also cancels its snackbar.
    LaunchedEffect(opError) {
        if (opError != null) {
            snackbarHostState.showSnackbar("Error: $opError")
            viewModel.clearOpError()
        }
    }

    Scaffold(
        topBar = { FlipportTopBar("Quotes", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreate = true }, containerColor = orange, contentColor = Color.Black) {
                Icon(Icons.Default.Add, "New quote")
            }
        },
        containerColor = pageBg
    ) { padding ->
        if (quotes.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                EmptyState(Icons.Default.Receipt, "No quotes yet", "Tap + to create a quote for a client")
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(padding)
            ) {
                // Keying by id keeps each card's remembered status-menu flag with its quote when
                // the list changes or reorders.
                items(quotes, key = { it.id }) { quote ->
                    QuoteCard(
                        quote = quote,
                        onStatus = { viewModel.updateQuoteStatus(quote.id, it) },
                        onSavePdf = {
                            generateQuotePdf(ctx, quote, settings.studioName) { f ->
                                if (f != null) viewModel.saveQuotePdfToDrive(quote.id, quote.clientName, f)
                                // The snackbar is launched right after the save call, so "Saving
                                // PDF to Drive…" reports only that the save was requested, not its
                                // result.
                                scope.launch {
                                    snackbarHostState.showSnackbar(if (f != null) "Saving PDF to Drive…" else "Failed to generate PDF")
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    if (showCreate) {
        // Fresh form each time the sheet opens; one empty line to start from.
        val newTitle = remember { mutableStateOf("") }
        val newClient = remember { mutableStateOf("") }
        val newExpires = remember { mutableStateOf("") }
        val newLines = remember { mutableStateOf(listOf(QuoteLine())) }
        val newPayment = remember { mutableStateOf("Mobile Money") }
        // Derived again on each recomposition from the current lines; for example, lines with
        // totals 1500 and 250 give 1750.
        val total = newLines.value.sumOf { it.total }
        // The typed name is trimmed and compared whole, ignoring case, and the first match wins.
        // For example, "  studio one " matches "Studio One", but "Studio" matches nothing.
        val client = clients.firstOrNull { it.name.equals(newClient.value.trim(), ignoreCase = true) }
        // Only one line needs both a label and a positive total, so an extra blank line does not
        // keep Create disabled.
        val canCreate = newTitle.value.isNotBlank() && newExpires.value.isNotBlank() && client != null &&
            newLines.value.any { it.label.isNotBlank() && it.total > 0 }

        // The sheet content draws its own drag handle.
        ModalBottomSheet(
            onDismissRequest = { showCreate = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = surface,
            dragHandle = null
        ) {
            // The state holders are passed down so the sheet edits this screen's form directly. In
            // onCreate, copy replaces any clientId on the built quote with the matched client's
            // id. If client is null at that moment, no quote is created, but the sheet still
            // closes.
            CreateQuoteSheetContent(
                newTitle, newClient, newExpires, newLines, newPayment, services, total, canCreate,
                onDismiss = { showCreate = false },
                onCreate = { quote ->
                    client?.let { viewModel.createQuote(quote.copy(clientId = it.id)) }
                    showCreate = false
                }
            )
        }
    }
}

// ── Quote card ────────────────────────────────────────────────────────────────

@Composable
private fun QuoteCard(quote: Quote, onStatus: (QuoteStatus) -> Unit, onSavePdf: () -> Unit) {
    // One flag per card; it stays with its quote because the list items are keyed by quote id.
    var statusMenu by remember { mutableStateOf(false) }
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(quote.title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(quote.clientName, color = inkDim, fontSize = 12.sp)
            }
            // Tapping the chip opens the status menu.
            Box {
                Box(Modifier.clickable { statusMenu = true }) { StatusChip(quote.status.name, quote.status.tone()) }
                DropdownMenu(expanded = statusMenu, onDismissRequest = { statusMenu = false }) {
                    // Every status is offered, including the current one. A pick closes the menu
                    // and then reports the choice, with no check that it differs.
                    QuoteStatus.entries.forEach { s ->
                        DropdownMenuItem(text = { Text(s.name) }, onClick = { statusMenu = false; onStatus(s) })
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Rounded to whole units with the default locale's grouping; for example, 12500.6 shows as
        // "K 12,501".
        Text("K ${"%,.0f".format(quote.amount)}", color = orange, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text("${quote.lines.size} line(s) · Issued ${quote.issued} · Expires ${quote.expires}", color = inkMute, fontSize = 11.sp)
        // Appears only once the quote holds a non-blank Drive file id.
        if (quote.pdfDriveFileId.isNotBlank()) Text("PDF saved to Drive", color = success, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = onSavePdf,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = orange),
            border = BorderStroke(1.dp, orange.copy(alpha = 0.5f))
        ) {
            Icon(Icons.Default.PictureAsPdf, null, Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Save PDF to Drive")
        }
    }
}

/**
 * A when expression over an enum must be exhaustive, so adding a QuoteStatus entry will not
 * compile until it is mapped here.
 */
private fun QuoteStatus.tone() = when (this) {
    QuoteStatus.AWAITING -> ChipTone.WARNING
    QuoteStatus.ACCEPTED -> ChipTone.SUCCESS
    QuoteStatus.DECLINED -> ChipTone.ERROR
    QuoteStatus.PAID     -> ChipTone.ACCENT
}

// ── Line item ─────────────────────────────────────────────────────────────────

/**
 * One quote line: the service picker fills label, serviceId and unit price (the service's
 * starting price, editable), with quantity and the line total beside it.
 */
@Composable
internal fun LineItemRow(
    line: QuoteLine,
    services: List<Service>,
    onUpdate: (QuoteLine) -> Unit,
    onRemove: (() -> Unit)?,
) {
    // Whether this row's service dropdown is open; each row keeps its own flag.
    var picker by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().background(surfaceAlt, RoundedCornerShape(12.dp))
            .border(1.dp, border, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surface)
                        .border(1.dp, border, RoundedCornerShape(12.dp)).clickable { picker = true }
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(line.label.ifBlank { "Select service" }, color = if (line.label.isBlank()) inkMute else ink,
                        fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, null, tint = inkDim)
                }
                DropdownMenu(expanded = picker, onDismissRequest = { picker = false }) {
                    // With no services, a single item explains the empty list, and tapping it only
                    // closes the menu.
                    if (services.isEmpty()) DropdownMenuItem(text = { Text("No services yet", color = inkMute) }, onClick = { picker = false })
                    // Picking a service overwrites label, serviceId and unitPrice but keeps the
                    // quantity, so a hand-typed price is replaced.
                    services.forEach { svc ->
                        DropdownMenuItem(
                            text = { Text("${svc.title} · K ${"%,.0f".format(svc.priceFrom)}") },
                            onClick = {
                                picker = false
                                onUpdate(line.copy(label = svc.title, serviceId = svc.id, unitPrice = svc.priceFrom))
                            }
                        )
                    }
                }
            }
            // A null onRemove hides the remove button, so the caller decides which lines can be
            // deleted.
            if (onRemove != null) {
                IconButton(onClick = onRemove) { Icon(Icons.Default.Close, "Remove line", tint = error) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Non-digits are dropped and at most four digits are kept, so the quantity stays in
            // 0..9999. For example, "12a5" gives 125 and a pasted "123456" gives 1234. Clearing
            // the field stores 0, which then shows as "0".
            OutlinedTextField(
                value = line.quantity.toString(),
                onValueChange = { v -> onUpdate(line.copy(quantity = v.filter { it.isDigit() }.take(4).toIntOrNull() ?: 0)) },
                label = { Text("Qty") }, singleLine = true, modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp), colors = fieldColors(),
            )
            // Zero shows as an empty field, so the price can be cleared. Only digits are kept from
            // the input, so the stored price is always whole, and an empty field stores 0.0.
            OutlinedTextField(
                value = if (line.unitPrice > 0) "%.0f".format(line.unitPrice) else "",
                onValueChange = { v -> onUpdate(line.copy(unitPrice = v.filter { it.isDigit() }.toDoubleOrNull() ?: 0.0)) },
                label = { Text("Unit (K)") }, singleLine = true, modifier = Modifier.weight(1.4f),
                shape = RoundedCornerShape(12.dp), colors = fieldColors(),
            )
            // The line's total is formatted the same way as the card amount.
            Text("K ${"%,.0f".format(line.total)}", color = ink, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1.2f))
        }
    }
}

// ── Shared field ──────────────────────────────────────────────────────────────

/** Outlined field colours of the admin sheets (quotes and settings). */
@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = ink, unfocusedTextColor = ink,
    focusedContainerColor = surface, unfocusedContainerColor = surface,
    cursorColor = orange, focusedBorderColor = orange,
    unfocusedBorderColor = border, focusedLabelColor = orange,
    unfocusedLabelColor = inkMute,
)

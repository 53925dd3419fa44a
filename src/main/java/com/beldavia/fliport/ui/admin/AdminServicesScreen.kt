/*
 * Shows the admin's list of services as a two-column grid of cards, with one dialog form used both
 * to add a new service and to edit an existing one. Three pieces of local state in
 * AdminServicesScreen choose which overlay is open: the add form, the edit form or the delete
 * confirmation. The form collects text fields and an optional newly picked image, then hands a
 * Service and that image Uri back through onCreate. The screen passes them to
 * viewModel.upsertServiceWithImage, or sends deletes to viewModel.deleteService by id. Operation
 * errors published on viewModel.opError come back as a snackbar.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.viewmodel.AdminViewModel
import java.math.BigDecimal

// ── Main screen ───────────────────────────────────────────────────────────────

@Composable
fun AdminServicesScreen(
    viewModel: AdminViewModel,
    onBack: () -> Unit
) {
    // Both values are read through collectAsState, so a new service list or a new error value
    // recomposes the whole screen.
    val services  by viewModel.services.collectAsState()
    val opError by viewModel.opError.collectAsState()
    // Each overlay has its own state. showCreate opens an empty form, a non-null editService opens
    // the same form seeded from that service, and a non-null deleteTarget opens the confirmation
    // dialog. Resetting the value closes that overlay.
    var showCreate by remember { mutableStateOf(false) }
    var editService by remember { mutableStateOf<Service?>(null) }
    var deleteTarget by remember { mutableStateOf<Service?>(null) }
    // saving is handed to both forms, where it disables the submit button and replaces its label
    // with a spinner.
    var saving by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on opError, so the effect restarts whenever the error value changes. showSnackbar
    // suspends until the snackbar is dismissed or times out, so clearOpError runs only after the
    // message has left the screen.
    LaunchedEffect(opError) {
        if (opError != null) {
            snackbarHostState.showSnackbar("Upload failed: $opError")
            viewModel.clearOpError()
        }
    }

    // The add button only sets showCreate. The form itself is composed further down, outside the
    // Scaffold, so it sits above the grid.
    Scaffold(
        topBar = { FlipportTopBar("Services", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showCreate = true },
                containerColor = orange,
                contentColor = androidx.compose.ui.graphics.Color.Black
            ) { Icon(Icons.Default.Add, "Add service") }
        },
        containerColor = pageBg
    ) { padding ->
        if (services.isEmpty()) {
            // Padding from the Scaffold keeps the empty-state message clear of the top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                EmptyState(Icons.Default.Storefront, "No services yet", "Tap + to add services clients can browse")
            }
        } else {
            // Two fixed columns: each card takes half the width, less the 12dp gaps and the 16dp
            // outer padding.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(padding)
            ) {
                // Each card's callbacks capture that card's own service object, so tapping edit or
                // delete records exactly that object in editService or deleteTarget.
                items(services) { svc ->
                    ServiceCard(
                        service = svc,
                        onEdit   = { editService = svc },
                        onDelete = { deleteTarget = svc }
                    )
                }
            }
        }
    }

    // The dialog stays up while deleteTarget is non-null. Confirming deletes by id and then clears
    // the target, and cancelling or tapping outside only clears it.
    deleteTarget?.let { svc ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                Button(
                    onClick = { viewModel.deleteService(svc.id); deleteTarget = null },
                    colors = ButtonDefaults.buttonColors(containerColor = error, contentColor = androidx.compose.ui.graphics.Color.White)
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel") } },
            title = { Text("Delete service?") },
            text = { Text("\"${svc.title}\" will be permanently deleted.", color = inkDim) },
            containerColor = surface
        )
    }

    // A new service is passed on exactly as the form built it, so every Service field the form
    // does not set keeps its constructor default.
    if (showCreate) {
        CreateServiceSheet(
            onDismiss = { showCreate = false },
            saving    = saving,
            onCreate  = { service, imageUri ->
                saving = true
                viewModel.upsertServiceWithImage(service, imageUri)
                showCreate = false
                saving = false
            }
        )
    }

    // The edit path reuses the same form with existing set. Its onDelete removes the service
    // straight away, without the confirmation dialog that the card's delete button opens.
    editService?.let { svc ->
        CreateServiceSheet(
            existing  = svc,
            onDismiss = { editService = null },
            saving    = saving,
            onCreate  = { updated, imageUri ->
                saving = true
                // Only the sheet's fields are copied onto the existing service, so its id, image,
                // colour and active flag are kept.
                viewModel.upsertServiceWithImage(svc.copy(title = updated.title, description = updated.description,
                    priceFrom = updated.priceFrom, duration = updated.duration, tag = updated.tag), imageUri)
                editService = null
                saving = false
            },
            onDelete  = { viewModel.deleteService(svc.id); editService = null }
        )
    }
}

// ── Service card ──────────────────────────────────────────────────────────────

@Composable
private fun ServiceCard(
    service: Service,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // One shape is shared by clip and border, so the outline follows the same 16dp rounded corners
    // as the clipped background.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(surface)
            .border(1.dp, border, shape)
    ) {
        Column {
            // Image or icon area
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(110.dp)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A non-blank imageUrl takes priority. Only when it is blank does the card fall
                // back to a tinted icon in the service's colour.
                if (service.imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = service.imageUrl,
                        contentDescription = service.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The lambda is invoked at once so the try/catch can produce a value. Any
                    // failure to parse colorHex, such as an empty or malformed string, falls back
                    // to orange.
                    val serviceColor = {
                        try { androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(service.colorHex)) }
                        catch (e: Throwable) { orange }
                    }()

                    // The background uses the same colour at 15% alpha, while the icon keeps it at
                    // full strength.
                    Box(
                        modifier = Modifier.fillMaxSize().background(serviceColor.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Storefront, null, Modifier.size(36.dp), tint = serviceColor)
                    }
                }

                // Action buttons top-left
                Row(
                    Modifier.align(Alignment.TopStart).padding(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The translucent black backing keeps the white edit icon visible over a photo
                    // as well as over the tinted fallback.
                    Box(
                        Modifier
                            .size(28.dp)
                            .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                            .clickable(onClick = onEdit),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Default.Edit, "Edit", Modifier.size(14.dp), tint = androidx.compose.ui.graphics.Color.White) }
                    // The delete button here only records the service as deleteTarget; the actual
                    // deletion waits for the confirmation dialog.
                    Box(
                        Modifier
                            .size(28.dp)
                            .background(error.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                            .clickable(onClick = onDelete),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Default.Delete, "Delete", Modifier.size(14.dp), tint = androidx.compose.ui.graphics.Color.White) }
                }

                // Tag badge top-right
                if (service.tag.isNotBlank()) {
                    // The tag badge is pinned to the top-end corner and appears only when the tag
                    // has non-whitespace text.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .background(orangeContainer, RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text(service.tag, color = orange, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Inactive badge top-left
                if (!service.active) {
                    // The Inactive badge is drawn only when service.active is false.
                    Box(
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .background(surfaceAlt, RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text("Inactive", color = inkMute, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // Text area
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // A long title is cut to one line with an ellipsis so the cards in a row keep the
                // same height.
                Text(service.title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (service.description.isNotBlank()) {
                    // The description is capped at two lines.
                    Text(service.description, color = inkDim, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 2, lineHeight = 15.sp)
                }
                Spacer(Modifier.height(2.dp))
                // "%,.0f" rounds to a whole number and groups thousands by the default locale. For
                // example, 12500.0 becomes "From K 12,500" in an English locale, and 99.5 becomes
                // "From K 100".
                Text(
                    "From K ${"%,.0f".format(service.priceFrom)}",
                    color = orange, fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
                // Duration is free text and is shown only when it is not blank.
                if (service.duration.isNotBlank()) {
                    Text(service.duration, color = inkMute, fontSize = 10.sp)
                }
            }
        }
    }
}

// ── Create / Edit sheet ───────────────────────────────────────────────────────

@Composable
fun CreateServiceSheet(
    existing: Service? = null,
    onDismiss: () -> Unit,
    saving: Boolean = false,
    onCreate: (Service, Uri?) -> Unit,
    onDelete: (() -> Unit)? = null
) {
    // isEdit switches the header text and the submit label, and together with onDelete it decides
    // whether the delete button appears.
    val isEdit = existing != null
    // Each field is seeded once, when the form enters composition. Because the screen removes the
    // form on close, every opening starts from the current values of existing, or from empty
    // strings.
    var title       by remember { mutableStateOf(existing?.title ?: "") }
    var desc        by remember { mutableStateOf(existing?.description ?: "") }
    // A positive price is turned into plain text without a trailing ".0". For example, 250.0 gives
    // "250", 1000.0 gives "1000" (toPlainString avoids the "1E+3" that stripTrailingZeros would
    // otherwise print), 1500.5 gives "1500.5", and zero or a negative value leaves the field
    // empty.
    var priceFrom   by remember { mutableStateOf(existing?.priceFrom?.let { if (it > 0) BigDecimal("$it").stripTrailingZeros().toPlainString() else "" } ?: "") }
    var duration    by remember { mutableStateOf(existing?.duration ?: "") }
    var tag         by remember { mutableStateOf(existing?.tag ?: "") }
    // Holds only an image picked during this opening of the form; null means no new image was
    // chosen.
    var imageUri    by remember { mutableStateOf<Uri?>(null) }
    // existingImageUrl is used only for the preview and is not part of what onCreate receives.
    val existingImageUrl = existing?.imageUrl ?: ""

    // GetContent returns null when the picker is closed without a choice. The guard keeps any
    // image picked earlier instead of clearing it.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) imageUri = uri }

    // Only the title gates submission. An empty or unparsable price still submits, as 0.0.
    val canCreate = title.isNotBlank()

    // Turning off the platform width lets the dialog span the full screen. The bottom-aligned Box
    // then makes the Surface look like a bottom sheet, and tapping outside calls onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = surface
        ) {
            // The column scrolls so the lower fields and the submit button stay reachable on short
            // screens or when the keyboard is open.
            Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Header
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (isEdit) "Edit Service" else "Add Service", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // Closing only calls onDismiss, so nothing typed is passed back.
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Close", tint = inkDim) }
                }

                // Image picker
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(surfaceAlt)
                        .border(1.dp, border, RoundedCornerShape(12.dp))
                        .clickable { imagePicker.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    // The preview shows, in order of priority: a newly picked image, then the
                    // service's stored image, then the "Add photo" placeholder.
                    when {
                        imageUri != null -> AsyncImage(
                            model = imageUri, contentDescription = null,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                        )
                        existingImageUrl.isNotBlank() -> AsyncImage(
                            model = existingImageUrl, contentDescription = null,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                        )
                        else -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Icon(Icons.Default.AddPhotoAlternate, null, tint = inkMute, modifier = Modifier.size(24.dp))
                            Text("Add photo", color = inkMute, fontSize = 11.sp)
                        }
                    }
                }

                // Only the title is single-line here; the description grows to fit, starting at
                // two lines.
                OutlinedTextField(title, { title = it }, label = { Text("Service title *") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = serviceFieldColors())
                OutlinedTextField(desc, { desc = it }, label = { Text("Description") }, minLines = 2, modifier = Modifier.fillMaxWidth(), colors = serviceFieldColors())
                OutlinedTextField(
                    priceFrom, { priceFrom = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("Starting price (K) *") }, singleLine = true,
                    prefix = { Text("K ", color = inkMute) },
                    modifier = Modifier.fillMaxWidth(), colors = serviceFieldColors()
                )
                OutlinedTextField(duration, { duration = it }, label = { Text("Duration (e.g. \"From 5 min\")") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = serviceFieldColors())
                OutlinedTextField(tag, { tag = it }, label = { Text("Tag / badge (e.g. \"Popular\", \"New\")") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = serviceFieldColors())

                // The delete action appears only when editing and when the caller supplied a
                // handler.
                if (isEdit && onDelete != null) {
                    TextButton(
                        onClick = onDelete,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.textButtonColors(contentColor = error)
                    ) { Icon(Icons.Default.Delete, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("Delete Service", fontWeight = FontWeight.SemiBold) }
                }

                // The text fields are trimmed before being sent, and the price falls back to 0.0.
                // Only these five fields are set, so in edit mode the caller must copy them onto
                // the existing service to keep its id and other fields.
                Button(
                    onClick  = {
                        onCreate(
                            Service(
                                title       = title.trim(),
                                description = desc.trim(),
                                priceFrom   = priceFrom.toDoubleOrNull() ?: 0.0,
                                duration    = duration.trim(),
                                tag         = tag.trim()
                            ),
                            imageUri
                        )
                    },
                    enabled  = canCreate && !saving,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    colors   = ButtonDefaults.buttonColors(
                        containerColor = orange,
                        contentColor   = androidx.compose.ui.graphics.Color.Black,
                        disabledContainerColor = orange.copy(alpha = 0.4f)
                    ),
                    shape    = RoundedCornerShape(14.dp)
                ) {
                    // While saving is true, a spinner and "Uploading…" replace the label.
                    // Otherwise the label depends on whether the form is adding or editing.
                    if (saving) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = androidx.compose.ui.graphics.Color.Black, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp)); Text("Uploading…", fontWeight = FontWeight.Bold)
                    } else if (isEdit) {
                        Icon(Icons.Default.Save, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp)); Text("Save Changes", fontWeight = FontWeight.Bold)
                    } else {
                        Icon(Icons.Default.Add, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp)); Text("Add Service", fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
        } // End of Box
    }
}

/**
 * One colour scheme is shared by all five form fields. It is a composable function because
 * OutlinedTextFieldDefaults.colors must be called during composition.
 */
@Composable
private fun serviceFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor     = ink,   unfocusedTextColor     = ink,
    focusedContainerColor = surfaceAlt, unfocusedContainerColor = surfaceAlt,
    cursorColor = orange, focusedBorderColor = orange,
    unfocusedBorderColor = border, focusedLabelColor = orange,
    unfocusedLabelColor = inkMute
)

/*
 * Creates or updates a service record and, when an image is given, first uploads it to a
 * "Services" folder under the Drive root. Everything runs inside runCatching, so any failure skips
 * the upsert and puts the exception message into the view model's _opError. A failed folder or
 * upload step counts as such a failure.
 */
package com.beldavia.fliport.viewmodel

import android.app.Application
import android.net.Uri
import com.beldavia.fliport.model.Service
import java.util.UUID
import kotlinx.coroutines.flow.first

internal class UpsertServiceWithImageAction(
    private val viewModel: AdminViewModel,
    private val service: Service,
    private val imageUri: Uri?
) {
    suspend fun run() {
        runCatching {
            // A new service gets a random UUID here, so the same id is used in the image file name
            // and in the stored record.
            val serviceId = service.id.ifEmpty { UUID.randomUUID().toString() }
            val finalService = if (imageUri != null) {
                // The stored settings' root folder (adminSettings is only current while collected)
                val rootFolderId = viewModel.prefs.adminSettings.first().driveRootFolderId
                val servicesFolder = viewModel.drive.getOrCreateClientFolder("Services", rootFolderId).getOrThrow()
                // Falls back to image/jpeg when the content resolver cannot report a type for the
                // URI.
                val mime = viewModel.getApplication<Application>().contentResolver.getType(imageUri) ?: "image/jpeg"
                val result = viewModel.drive.uploadFile(
                    uri = imageUri,
                    fileName = "service_${serviceId}_${System.currentTimeMillis()}",
                    mimeType = mime,
                    folderId = servicesFolder
                ).getOrThrow()
                val imageUrl = "https://drive.google.com/thumbnail?id=${result.fileId}&sz=w600"
                service.copy(id = serviceId, imageUrl = imageUrl)
            } else {
                service.copy(id = serviceId)
            }
            viewModel.firebase.upsertService(finalService)
        }.onFailure { e: Throwable -> viewModel._opError.value = e.message }
    }
}

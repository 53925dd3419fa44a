/*
 * Packages rejection of one file as a no-argument function that calls rejectFile with that file's
 * id.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.ClientViewModel

internal class FileRejectAction(
    private val viewModel: ClientViewModel,
    private val file: FileItem
) : () -> Unit {
    override operator fun invoke() {
        viewModel.rejectFile(file.id)
    }
}

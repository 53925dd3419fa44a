/*
 * Wraps rejection of one file as a no-argument callback that passes the file's id to the view
 * model's rejectFile.
 */
package com.beldavia.fliport.ui.client

import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.viewmodel.ClientViewModel

internal class RejectFileAction(
    private val viewModel: ClientViewModel,
    private val file: FileItem
) : () -> Unit {
    override fun invoke() {
        viewModel.rejectFile(file.id)
    }

}

/*
 * Draws the content of the attach-file button: a small attach-file icon, an 8 dp gap, then a
 * one-line label. The label shows the held file name once a file Uri is set, and an attach prompt
 * otherwise. Both values are read from shared mutable states, so changing them redraws the label.
 */
package com.beldavia.fliport.ui.admin

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class UploadButtonLabel(

    private val fileUri: MutableState<Uri?>,

    private val fileName: MutableState<String>,

) {

    @Composable
    operator fun invoke(rowScope: RowScope) {

        Icon(

            imageVector = Icons.Default.AttachFile,

            contentDescription = null,

            modifier = Modifier.size(16.dp),

        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(

            text = if (fileUri.value != null) {

                // The name shows only while a Uri is set, so a name left in state without a Uri is
                // not displayed.
                fileName.value

            } else {

                "Attach file (optional)"

            },

            fontSize = 13.sp,

            maxLines = 1,

        )
    }

}

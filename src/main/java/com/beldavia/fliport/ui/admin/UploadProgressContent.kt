/*
 * Renders upload progress as a row above a thin progress bar. The row holds the file name and
 * either byte counts or a percentage. Progress and sizes come from the shared upload state when it
 * is the Uploading case. Any other state shows zero progress in the percentage form. Reading the
 * State values inside the composable makes it redraw as the upload advances.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.formatBytes
import com.beldavia.fliport.ui.theme.Orange
import com.beldavia.fliport.ui.theme.OrangeContainer
import com.beldavia.fliport.viewmodel.UploadState

internal class UploadProgressContent(

    private val uploadState: State<UploadState>,

    private val fileName: MutableState<String>,

) {

    @Composable
    operator fun invoke(animatedVisibility: AnimatedVisibilityScope) {

        // The as? cast yields null for any state other than Uploading, so the fallbacks below
        // apply.
        val up = uploadState.value as? UploadState.Uploading

        val pct = up?.progress ?: 0f

        // -1 stands for an unknown total, and a zero or negative total also takes the percentage
        // path.
        val totalBytes = up?.totalBytes ?: -1L

        // Uploaded bytes are estimated from the fraction, for example a 2,000-byte total at 0.25
        // gives 500, with toLong truncating any remainder.
        val uploadedBytes = if (totalBytes > 0) (totalBytes * pct).toLong() else -1L

        Column(

            verticalArrangement = Arrangement.spacedBy(6.dp),

        ) {

            Row(

                horizontalArrangement = Arrangement.spacedBy(10.dp),

                verticalAlignment = Alignment.CenterVertically,

            ) {

                // A weight of 1 gives the name the leftover width so that it ellipsizes, keeping
                // the size text whole.
                Text(

                    text = "Uploading " + fileName.value + "…",

                    modifier = Modifier.weight(1f),

                    color = Orange,

                    fontSize = 13.sp,

                    fontWeight = FontWeight.SemiBold,

                    overflow = TextOverflow.Ellipsis,

                    maxLines = 1,

                )

                // Byte counts when the total size is known, otherwise a percentage
                Text(

                    text = if (totalBytes > 0) {

                        formatBytes(uploadedBytes) + " / " + formatBytes(totalBytes)

                    } else {

                        "${(pct * 100).toInt()}%"

                    },

                    color = Orange,

                    fontSize = 12.sp,

                    fontWeight = FontWeight.Bold,

                )

            }

            // pct is used as a 0-to-1 fraction here, the same value the label multiplies by 100
            // for its percentage.
            LinearProgressIndicator(

                progress = { pct },

                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp)),

                color = Orange,

                trackColor = OrangeContainer,

            )

        }
    }

}

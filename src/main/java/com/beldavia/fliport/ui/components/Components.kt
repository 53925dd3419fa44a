package com.beldavia.fliport.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.ErrorContainer
import com.beldavia.fliport.ui.theme.SuccessContainer
import com.beldavia.fliport.ui.theme.WarningContainer
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.ui.theme.warning

// ── Status chip ───────────────────────────────────────────────────────────────

@Composable
fun StatusChip(label: String, tone: ChipTone) {
    val (fg, bg) = when (tone) {
        ChipTone.SUCCESS -> success to SuccessContainer
        ChipTone.WARNING -> warning to WarningContainer
        ChipTone.ERROR   -> error to ErrorContainer
        ChipTone.ACCENT  -> orange to orangeContainer
        ChipTone.NEUTRAL -> inkDim to surfaceAlt
    }
    Box(
        Modifier.background(bg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        Text(label, color = fg, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

// ── Top bar ───────────────────────────────────────────────────────────────────

/** A null onBack shows no back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlipportTopBar(title: String, onBack: (() -> Unit)? = null) {
    TopAppBar(
        title = { Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = ink)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = pageBg)
    )
}

// ── Text field ────────────────────────────────────────────────────────────────

@Composable
fun FlipportTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    singleLine: Boolean = true
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ink, unfocusedTextColor = ink,
            focusedBorderColor = orange, unfocusedBorderColor = border,
            focusedLabelColor = orange, unfocusedLabelColor = inkMute,
            cursorColor = orange
        )
    )
}

// ── Avatar ────────────────────────────────────────────────────────────────────

@Composable
fun InitialsAvatar(initials: String, size: Int = 40) {
    Box(
        Modifier.size(size.dp).background(orangeContainer, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(initials.uppercase(), color = orange, fontSize = (size * 0.36f).sp, fontWeight = FontWeight.Bold)
    }
}

// ── Buttons and cards ─────────────────────────────────────────────────────────

@Composable
fun OrangeButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black)
    ) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surface,
        border = BorderStroke(1.dp, border)
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String) {
    Column(
        Modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            Modifier.size(64.dp).background(surfaceAlt, CircleShape).border(1.dp, border, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, tint = inkMute, modifier = Modifier.size(28.dp))
        }
        Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = inkMute, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

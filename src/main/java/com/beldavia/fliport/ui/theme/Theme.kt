/*
 * Builds a light Material 3 colour scheme from the colour tokens and applies it, with Typography,
 * to all content inside FlipportTheme.
 */
package com.beldavia.fliport.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here, such as tertiary, keep lightColorScheme defaults. Primary is orange with
 * black text on it, while secondary is the darker orange with white text.
 */
private val FlipportColorScheme = lightColorScheme(
    primary = Orange,
    onPrimary = Black,
    primaryContainer = OrangeContainer,
    onPrimaryContainer = OrangeDark,
    secondary = OrangeDark,
    onSecondary = White,

    background = PageBg,
    onBackground = Ink,
    surface = Surface,
    onSurface = Ink,

    surfaceVariant = SurfaceAlt,
    onSurfaceVariant = InkDim,

    error = Error,
    onError = White,
    errorContainer = ErrorContainer,
    onErrorContainer = Error,

    outline = Border,
    outlineVariant = BorderStrong,
)

/**
 * Typography is declared in Type.kt of the same package.
 */
@Composable
fun FlipportTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = FlipportColorScheme,
        typography = Typography,
        content = content,
    )
}

package com.beldavia.fliport.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Light design tokens ─────────────────────────────────────────────────────
//     Surfaces are pure white with a faintly warm page background.

// ── Brand orange ─────────────────────────────────────────────────────────────
val Orange          = Color(0xFFFFA500)
/**
 * OrangeLight and OrangeDark are lighter and darker steps of Orange, the brand hue.
 */
val OrangeLight     = Color(0xFFFFBF40)
val OrangeDark      = Color(0xFFCC7700)
val OrangeContainer = Color(0xFFFFF3D6)   // soft orange wash

// ── Surfaces: pure white base; sub-panels are a whisper lighter than the page.
val PageBg          = Color(0xFFF5F0EA)   // outermost wrapper — soft warm-grey
/**
 * Surface and SidebarBg share pure white, so panels stand out only against the warmer PageBg.
 */
val Surface         = Color(0xFFFFFFFF)   // pure white panel
val SurfaceAlt      = Color(0xFFF8F5F1)   // recessed sub-panel
val SurfaceSoft     = Color(0xFFFAF8F5)   // faint recessed surface
val SidebarBg       = Color(0xFFFFFFFF)

// ── Borders: low contrast against pure-white surfaces ────────────────────────
val Border          = Color(0xFFE8E1D8)
val BorderStrong    = Color(0xFFD4CCC0)

// ── Text: deep near-black with a clean grey step-down for readable hierarchy ──
val Ink             = Color(0xFF1A1A1A)   // primary text
val InkDim          = Color(0xFF6B6B6B)   // secondary text
val InkMute         = Color(0xFF9E9E9E)   // muted text

// ── Structural ───────────────────────────────────────────────────────────────
val Black           = Color(0xFF000000)
val White           = Color(0xFFFFFFFF)

// ── Semantic ─────────────────────────────────────────────────────────────────
val OnSurface                = Ink
val OnSurfaceVariant         = InkDim
val OnSurfaceMuted           = InkMute
val SurfaceVariant           = SurfaceAlt
val SurfaceContainer         = Color(0xFFEDE8E1)
val Outline                  = Border
/**
 * The theme uses BorderStrong as outlineVariant, not this value, so the Material scheme and this
 * token differ.
 */
val OutlineVariant           = Color(0xFFF0ECE6)

/**
 * Each semantic colour has a pale container partner to sit behind it.
 */
val Success                  = Color(0xFF16A34A)
val SuccessContainer         = Color(0xFFE6F6EC)
val Error                    = Color(0xFFDC2626)
val ErrorContainer           = Color(0xFFFBE2E2)
val Warning                  = Color(0xFFD97706)
val WarningContainer         = Color(0xFFFBEED1)

// ── Auth (login) screen — dark shell ─────────────────────────────────────────
val LoginDark                = Color(0xFF12111E)
val LoginDark2               = Color(0xFF1E1C30)


package com.beldavia.fliport.ui.components

// ── File helpers ──────────────────────────────────────────────────────────────

/**
 * Uses 1024-based units; 1536 bytes gives "1.5 KB".
 */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024L         -> "$bytes B"
    bytes < 1_048_576L    -> "%.1f KB".format(bytes / 1_024.0)
    else                  -> "%.1f MB".format(bytes / 1_048_576.0)
}

/** Decides by extension alone ("JPG" or "jpg", without the dot). */
fun isImageFile(ext: String): Boolean = ext.lowercase() in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")

fun isPdfFile(ext: String): Boolean = ext.equals("pdf", ignoreCase = true)

@JvmName("isImageFileExt")
fun String.isImageFile(): Boolean = isImageFile(this)

@JvmName("isPdfFileExt")
fun String.isPdfFile(): Boolean = isPdfFile(this)

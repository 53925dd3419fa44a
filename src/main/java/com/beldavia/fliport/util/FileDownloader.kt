package com.beldavia.fliport.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.beldavia.fliport.data.GoogleDriveRepository
import java.io.File

/**
 * Downloads Drive files into the app's cache (`cacheDir/downloads`) and hands them to other apps
 * through the FileProvider declared in the manifest.
 */
object FileDownloader {

    private const val AUTHORITY = "com.beldavia.fliport.fileprovider"

    // ── Cache ─────────────────────────────────────────────────────────────────

    /** Where the download of [driveFileId] is kept, e.g. `cache/downloads/abc123.pdf`. */
    fun cachedFile(context: Context, driveFileId: String, ext: String): File =
        File(context.cacheDir, "downloads/$driveFileId" + (if (ext.isBlank()) "" else ".$ext"))

    /**
     * Returns the cached copy of [driveFileId], downloading it first when there is none.
     * [onProgress] gets the fraction received (0..1) when the size is known. Throws when the
     * download fails.
     */
    suspend fun download(
        context: Context,
        drive: GoogleDriveRepository,
        driveFileId: String,
        ext: String,
        onProgress: (Float) -> Unit = {},
    ): File {
        val target = cachedFile(context, driveFileId, ext)
        if (target.exists()) return target
        target.parentFile?.mkdirs()
        // Written to a temporary file and renamed at the end, so an interrupted download never
        // leaves a partial file that would later pass for the cached copy.
        val part = File.createTempFile("$driveFileId-", ".part", target.parentFile)
        try {
            drive.download(driveFileId, part) { received, total ->
                if (total > 0) onProgress((received.toFloat() / total).coerceIn(0f, 1f))
            }.getOrThrow()
            if (!part.renameTo(target)) throw java.io.IOException("Cannot move download to $target")
        } finally {
            part.delete()
        }
        return target
    }

    // ── Handing files to other apps ───────────────────────────────────────────

    /** A content:// uri of the app's FileProvider for [file] (which must be in the cache or files dir). */
    fun contentUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, AUTHORITY, file)

    /** Opens [file] in an app that views its type; shows a toast when there is none. */
    fun openFile(context: Context, file: File, ext: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri(context, file), mimeType(ext))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No app can open this file", Toast.LENGTH_SHORT).show()
        }
    }

    /** Offers [file] to the share sheet. */
    fun shareFile(context: Context, file: File, ext: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType(ext)
            putExtra(Intent.EXTRA_STREAM, contentUri(context, file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(
            Intent.createChooser(send, "Share file").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** "pdf" or "PDF" gives application/pdf; an unknown or blank extension gives a wildcard. */
    private fun mimeType(ext: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase()) ?: "*/*"
}

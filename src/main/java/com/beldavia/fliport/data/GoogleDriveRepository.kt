package com.beldavia.fliport.data

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Google Drive v3 over plain REST: an OAuth 2 refresh token is traded for short-lived access
 * tokens, and every call goes through [HttpURLConnection] with org.json bodies.
 *
 * The endpoints come from the system properties `fliport.drive.apiBase` and
 * `fliport.drive.tokenUrl`, read on every request, so tests and the local run can point the app
 * at a stand-in server. Every suspend call runs on [Dispatchers.IO] and reports failures as
 * [Result.failure] with the HTTP code and Drive's own error message.
 */
class GoogleDriveRepository(private val application: Application) {

    /** One set of credentials and the access token last fetched for it (guarded by itself). */
    private class Session(val clientId: String, val clientSecret: String, val refreshToken: String) {
        /**
         * Null until the first fetch; read and written only while holding this session's lock.
         */
        var accessToken: String? = null
        /**
         * Zero makes any cached token count as expired.
         */
        var expiresAt = 0L
    }

    // Replacing the whole session drops its token with it, and init/disconnect never wait on a
    // token fetch that is in flight for an older session.
    @Volatile private var session: Session? = null

    // Two find-or-create calls for the same folder must not both create it.
    private val folderLock = Mutex()

    // ── Connection ────────────────────────────────────────────────────────────

    /** Stores the OAuth credentials and drops any cached token; a token is fetched on first use. */
    fun initWithRefreshToken(clientId: String, clientSecret: String, refreshToken: String) {
        // A new Session object, so a token fetch still running for the old one writes into that
        // object and never into this one.
        session = Session(clientId, clientSecret, refreshToken)
    }

    /** True once credentials are set. */
    fun isReady(): Boolean = session != null

    /** Forgets the credentials and the cached token, so [isReady] becomes false. */
    fun disconnect() {
        session = null
    }

    // ── Folders ───────────────────────────────────────────────────────────────

    /** Returns the id of the non-trashed folder [name] under [parentId], creating it when missing. */
    suspend fun getOrCreateClientFolder(name: String, parentId: String): Result<String> = io { s ->
        folderLock.withLock {
            // Name and id are escaped, so a folder name with an apostrophe still forms a valid
            // query.
            val q = "name = '${quoted(name)}' and '${quoted(parentId)}' in parents" +
                " and mimeType = '$FOLDER_MIME' and trashed = false"
            // Only the first match is used; the id is empty when Drive lists no such folder.
            val found = json(s, "GET", "${apiBase()}/drive/v3/files?q=${enc(q)}&fields=${enc("files(id,name)")}")
                .optJSONArray("files")?.optJSONObject(0)?.optString("id").orEmpty()
            // An empty id means not found. The folder is created while the lock is still held, so
            // a waiting call then finds it.
            found.ifEmpty {
                val folder = JSONObject().put("name", name).put("mimeType", FOLDER_MIME)
                    .put("parents", JSONArray().put(parentId))
                json(s, "POST", "${apiBase()}/drive/v3/files", folder).getString("id")
            }
        }
    }

    // ── Upload ────────────────────────────────────────────────────────────────

    /**
     * Uploads the content behind [uri] into [folderId] as [fileName]. [onProgress] gets the
     * fraction sent (0..1) and the total size in bytes, ending with 1f once Drive has the file.
     * A blank or wildcard [mimeType] is sent as application/octet-stream.
     */
    suspend fun uploadFile(
        uri: Uri,
        fileName: String,
        mimeType: String,
        folderId: String,
        onProgress: (Float, Long) -> Unit = { _, _ -> },
    ): Result<DriveUploadResult> = io { s ->
        val resolver = application.contentResolver
        // A lambda, not a stream, so the content can be reopened when send retries after a 401. A
        // null stream becomes an IOException.
        val open = { resolver.openInputStream(uri) ?: throw IOException("Cannot open $uri") }
        // The resolver knows the size for most content Uris; otherwise it is counted by reading.
        val size = runCatching {
            // A null or negative size, or a failing query, falls back to reading the whole content
            // once just to count it.
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0).takeIf { it >= 0 } else null
            }
        }.getOrNull() ?: open().use { input -> copy(input, null) {} }
        upload(s, fileName, mimeType, folderId, size, open, onProgress)
    }

    /** Uploads a local [file] into [folderId] under its own name (e.g. a generated PDF or thumbnail). */
    suspend fun uploadLocalFile(file: File, mimeType: String, folderId: String): Result<DriveUploadResult> =
        io { s -> upload(s, file.name, mimeType, folderId, file.length(), file::inputStream) { _, _ -> } }

    /** Lets anyone with the link read the file. */
    suspend fun setFilePublic(fileId: String): Result<Unit> = io { s ->
        json(s, "POST", "${apiBase()}/drive/v3/files/${enc(fileId)}/permissions",
            JSONObject().put("role", "reader").put("type", "anyone"))
        // The permission JSON is dropped; callers learn only success or failure.
        Unit
    }

    /** One multipart upload; [open] is called again if the request is retried after a 401. */
    private fun upload(
        s: Session,
        name: String,
        mimeType: String,
        folderId: String,
        size: Long,
        open: () -> InputStream,
        onProgress: (Float, Long) -> Unit,
    ): DriveUploadResult {
        val boundary = "fliport-${UUID.randomUUID()}"
        val type = mimeType.takeUnless { it.isBlank() || '*' in it } ?: "application/octet-stream"
        val meta = JSONObject().put("name", name).put("parents", JSONArray().put(folderId))
        // Converted to bytes before measuring, so a non-ASCII file name is counted by its encoded
        // length.
        val head = ("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$meta\r\n" +
            "--$boundary\r\nContent-Type: $type\r\n\r\n").toByteArray()
        val tail = "\r\n--$boundary--\r\n".toByteArray()
        // A zero size reports 1f instead of dividing by zero; e.g. 1 MiB sent of 4 MiB gives 0.25.
        val fraction = { sent: Long -> if (size > 0) (sent.toFloat() / size).coerceAtMost(1f) else 1f }
        // The fixed length must equal head, content and tail exactly, so size has to match the
        // bytes open() yields.
        val res = send(s, "POST", "${apiBase()}/upload/drive/v3/files?uploadType=multipart&fields=id,webViewLink",
            "multipart/related; boundary=$boundary", head.size + size + tail.size, body = { out ->
                out.write(head)
                open().use { input -> copy(input, out) { sent -> onProgress(fraction(sent), size) } }
                out.write(tail)
            }, read = ::readJson)
        // Copy's last report comes before Drive has answered, so 1f is sent only after the
        // response.
        onProgress(1f, size)
        val id = res.getString("id")
        // When Drive returns no webViewLink, a view link is built from the id.
        return DriveUploadResult(id, res.optString("webViewLink").ifEmpty { "https://drive.google.com/file/d/$id/view" })
    }

    // ── Download ──────────────────────────────────────────────────────────────

    /**
     * Downloads the content of [fileId] into [destination], creating its parent directories.
     * [onProgress] gets the bytes received and the Content-Length (-1 when the server sends none).
     */
    suspend fun download(
        fileId: String,
        destination: File,
        onProgress: (received: Long, total: Long) -> Unit = { _, _ -> },
    ): Result<File> = io { s ->
        destination.absoluteFile.parentFile?.mkdirs()
        send(s, "GET", "${apiBase()}/drive/v3/files/${enc(fileId)}?alt=media") { conn ->
            val total = conn.contentLengthLong
            try {
                conn.inputStream.use { input ->
                    destination.outputStream().use { out -> copy(input, out) { n -> onProgress(n, total) } }
                }
            } catch (e: Exception) {
                // A failed copy removes the partial file before the error is rethrown.
                destination.delete()
                throw e
            }
            destination
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private suspend fun <T> io(block: suspend (Session) -> T): Result<T> = withContext(Dispatchers.IO) {
        // The session is read once, so a disconnect mid-call does not affect this call. Any
        // exception becomes Result.failure.
        runCatching { block(session ?: throw IllegalStateException("Google Drive not connected")) }
    }

    private fun json(s: Session, method: String, url: String, body: JSONObject? = null): JSONObject {
        // Without a body, no Content-Type is set and nothing is written.
        val bytes = body?.toString()?.toByteArray() ?: return send(s, method, url, read = ::readJson)
        return send(s, method, url, "application/json; charset=UTF-8", bytes.size.toLong(),
            body = { it.write(bytes) }, read = ::readJson)
    }

    /**
     * Sends one authorized request and hands the 2xx response to [read]. On a 401 the cached
     * token is dropped and the request is sent once more with a fresh one, so [body] must be
     * able to write itself twice.
     */
    private fun <T> send(
        s: Session,
        method: String,
        url: String,
        contentType: String? = null,
        length: Long = 0,
        body: ((OutputStream) -> Unit)? = null,
        read: (HttpURLConnection) -> T,
    ): T {
        // Allows exactly one retry; a second 401 is reported as a failure.
        var retried = false
        while (true) {
            val token = accessToken(s)
            val conn = open(url, method)
            try {
                conn.setRequestProperty("Authorization", "Bearer $token")
                // A server may answer (e.g. 401) before the body is fully sent; its code wins.
                val writeError = body?.let { write ->
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", contentType)
                    conn.setFixedLengthStreamingMode(length)
                    // The write error is held back so the server's response code, when readable,
                    // decides the outcome.
                    runCatching { conn.outputStream.use(write) }.exceptionOrNull()
                }
                val code = runCatching { conn.responseCode }.getOrElse { throw writeError ?: it }
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED && !retried) {
                    retried = true
                    // Cleared only if no other call has already replaced this token, so a newer
                    // token is not thrown away.
                    synchronized(s) { if (s.accessToken == token) s.accessToken = null }
                    continue
                }
                // Only the URL path goes into the message, not the query.
                if (code !in 200..299) throw IOException(failure("Drive $method ${URL(url).path}", conn))
                // Even a 2xx fails if the body could not be written in full.
                if (writeError != null) throw writeError
                return read(conn)
            } finally {
                // Also runs on the retry path, before the loop sends again.
                conn.disconnect()
            }
        }
    }

    /** The cached access token, or a new one from the token URL when it is missing or about to expire. */
    private fun accessToken(s: Session): String = synchronized(s) {
        s.accessToken?.takeIf { System.currentTimeMillis() < s.expiresAt }?.let { return it }
        val form = listOf(
            "client_id" to s.clientId, "client_secret" to s.clientSecret,
            "refresh_token" to s.refreshToken, "grant_type" to "refresh_token",
        ).joinToString("&") { (k, v) -> "$k=${enc(v)}" }.toByteArray()
        // The session lock is held across the network call, so concurrent callers wait for one
        // refresh instead of each fetching a token.
        val conn = open(System.getProperty("fliport.drive.tokenUrl", "https://oauth2.googleapis.com/token"), "POST")
        try {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setFixedLengthStreamingMode(form.size)
            conn.outputStream.use { it.write(form) }
            if (conn.responseCode !in 200..299) throw IOException(failure("Google token refresh", conn))
            val res = readJson(conn)
            // One hour is assumed when no lifetime is given. For example, 3600 s renews after 3540
            // s, and 100 s renews after 50 s.
            val expiresIn = res.optLong("expires_in", 3600)
            // Renewed a minute early (or halfway for very short lifetimes) so it never expires mid-call.
            s.expiresAt = System.currentTimeMillis() + maxOf(expiresIn - 60, expiresIn / 2) * 1000
            res.getString("access_token").also { s.accessToken = it }
        } finally {
            conn.disconnect()
        }
    }

    private fun open(url: String, method: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 30_000
        // Connecting fails after 30 seconds, and reads may wait up to two minutes.
        readTimeout = 120_000
        setRequestProperty("Accept", "application/json")
    }

    /**
     * A blank 2xx body is read as an empty object, so calls with no response content still parse.
     */
    private fun readJson(conn: HttpURLConnection) =
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() }.ifBlank { "{}" })

    /** "What failed: HTTP code message", with the message taken from Drive's or OAuth's error JSON. */
    private fun failure(what: String, conn: HttpURLConnection): String {
        // A missing or unreadable error body gives empty text.
        val text = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull().orEmpty()
        val message = runCatching {
            // Drive nests the text under error.message, and OAuth sends error_description or a
            // bare error string. Non-JSON or blank text falls back to the HTTP reason phrase.
            val o = JSONObject(text)
            o.optJSONObject("error")?.optString("message")
                ?: o.optString("error_description").ifEmpty { o.optString("error") }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: conn.responseMessage.orEmpty()
        // trim drops the trailing space when there is no message.
        return "$what failed: HTTP ${conn.responseCode} $message".trim()
    }

    /** Copies [input] to [output] (or just counts it when null), reporting the bytes done every [REPORT_STEP]. */
    private fun copy(input: InputStream, output: OutputStream?, report: (Long) -> Unit): Long {
        val buffer = ByteArray(64 * 1024)
        var done = 0L
        var reported = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            output?.write(buffer, 0, n)
            done += n
            // With 64 KiB reads and a 256 KiB step, this reports about every fourth read.
            if (done - reported >= REPORT_STEP) report(done).also { reported = done }
        }
        // The total is always reported last, and an empty stream still reports 0 once.
        if (done == 0L || done != reported) report(done)
        return done
    }

    /**
     * A trailing slash on the base is dropped, so paths do not get "//".
     */
    private fun apiBase() = System.getProperty("fliport.drive.apiBase", "https://www.googleapis.com").trimEnd('/')

    /**
     * This is form encoding, so a space becomes "+".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** Escapes a value for a single-quoted string in a Drive query. */
    private fun quoted(value: String) = value.replace("\\", "\\\\").replace("'", "\\'")

    private companion object {
        const val FOLDER_MIME = "application/vnd.google-apps.folder"
        const val REPORT_STEP = 256 * 1024L
    }
}

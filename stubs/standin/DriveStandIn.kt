// Stand-in for the Google Drive v3 API and the Google OAuth 2 token server, for tests and the
// local run only; it is not part of the app. It keeps everything in memory, accepts any non-empty
// OAuth credentials and implements just the calls GoogleDriveRepository makes.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Local Drive + token server on 127.0.0.1 and a free port. One-shot: start it, then stop it once. */
class DriveStandIn {

    /** A stored file or folder as Drive would hold it; [bytes] is empty for folders. */
    data class StoredFile(
        val id: String,
        val name: String,
        val mimeType: String,
        val parents: List<String>,
        val bytes: ByteArray,
        val public: Boolean,
    ) {
        override fun equals(other: Any?) = other is StoredFile && id == other.id && name == other.name &&
            mimeType == other.mimeType && parents == other.parents && bytes.contentEquals(other.bytes) &&
            public == other.public

        override fun hashCode() = listOf(id, name, mimeType, parents, bytes.contentHashCode(), public).hashCode()
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var executor: ExecutorService? = null
    private val stored = LinkedHashMap<String, StoredFile>()
    private val tokens = HashMap<String, Long>() // access token → expiry (epoch millis)
    private var tokensIssued = 0

    /** e.g. http://127.0.0.1:PORT, serving both the API and `/token`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    fun start(): DriveStandIn {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "drive-standin").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
    }

    /** Points GoogleDriveRepository at this server through its two system properties. */
    fun pointAppHere() {
        System.setProperty("fliport.drive.apiBase", baseUrl)
        System.setProperty("fliport.drive.tokenUrl", "$baseUrl/token")
    }

    // ── Inspection ────────────────────────────────────────────────────────────

    /** Everything stored, in creation order. */
    @Synchronized fun files(): List<StoredFile> = stored.values.toList()

    @Synchronized fun file(id: String): StoredFile? = stored[id]

    /** How many access tokens the token endpoint has issued. */
    @Synchronized fun tokensIssued(): Int = tokensIssued

    // ── Routing ───────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val path = ex.requestURI.rawPath
            val query = params(ex.requestURI.rawQuery)
            val method = ex.requestMethod
            val id = path.removePrefix("/drive/v3/files/").substringBefore('/')
            when {
                method == "POST" && path == "/token" -> token(ex, params(String(body)))
                !authorized(ex) -> error(ex, 401, "UNAUTHENTICATED",
                    "Request had invalid authentication credentials. Expected OAuth 2 access token.")
                method == "GET" && path == "/drive/v3/files" -> list(ex, query["q"].orEmpty())
                method == "POST" && path == "/drive/v3/files" -> create(ex, JSONObject(String(body)))
                method == "POST" && path == "/upload/drive/v3/files" -> upload(ex, query, body)
                method == "POST" && path == "/drive/v3/files/$id/permissions" -> permit(ex, id, JSONObject(String(body)))
                method == "GET" && path == "/drive/v3/files/$id" -> get(ex, id, query["alt"] == "media")
                else -> error(ex, 404, "NOT_FOUND", "No stand-in route for $method $path")
            }
        } catch (e: Exception) {
            runCatching { error(ex, 400, "INVALID_ARGUMENT", e.message ?: e.toString()) }
        } finally {
            ex.close()
        }
    }

    // ── Endpoints ─────────────────────────────────────────────────────────────

    private fun token(ex: HttpExchange, form: Map<String, String>) {
        val missing = listOf("client_id", "client_secret", "refresh_token").filter { form[it].isNullOrEmpty() }
        when {
            // Any grant but refresh_token is refused here, while Google's token server also
            // accepts others such as authorization_code.
            form["grant_type"] != "refresh_token" ->
                reply(ex, 400, JSONObject().put("error", "unsupported_grant_type").put("error_description", "Invalid grant_type"))
            missing.isNotEmpty() ->
                reply(ex, 400, JSONObject().put("error", "invalid_request").put("error_description", "Missing $missing"))
            else -> {
                val token = "ya29.standin-${UUID.randomUUID()}"
                synchronized(this) {
                    tokens[token] = System.currentTimeMillis() + 3_600_000
                    tokensIssued++
                }
                reply(ex, 200, JSONObject().put("access_token", token).put("expires_in", 3600)
                    .put("token_type", "Bearer").put("scope", "https://www.googleapis.com/auth/drive"))
            }
        }
    }

    private fun list(ex: HttpExchange, q: String) {
        val matches = query(q)
        val found = synchronized(this) { stored.values.filter(matches) }
        // Each entry carries only id and name, and all matches come in one reply, while Drive v3
        // pages results with nextPageToken and honors the fields parameter, which is ignored here.
        reply(ex, 200, JSONObject().put("files", JSONArray(found.map { JSONObject().put("id", it.id).put("name", it.name) })))
    }

    private fun create(ex: HttpExchange, meta: JSONObject) {
        reply(ex, 200, json(add(meta, meta.optString("mimeType").ifEmpty { "application/octet-stream" }, ByteArray(0))))
    }

    private fun upload(ex: HttpExchange, query: Map<String, String>, body: ByteArray) {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            .substringAfter("boundary=", "").substringBefore(';').trim('"')
        require(query["uploadType"] == "multipart" && boundary.isNotEmpty()) { "Only multipart uploads are supported" }
        val parts = multipart(body, boundary)
        require(parts.size == 2) { "Expected metadata and media parts, got ${parts.size}" }
        val meta = JSONObject(String(parts[0].second))
        val mime = meta.optString("mimeType").ifEmpty { parts[1].first["content-type"] ?: "application/octet-stream" }
        reply(ex, 200, json(add(meta, mime, parts[1].second)))
    }

    private fun permit(ex: HttpExchange, id: String, permission: JSONObject) {
        synchronized(this) {
            // Only an anyone permission changes the file, and other types are answered but not
            // recorded, unlike Drive; the reply's id is always anyoneWithLink.
            stored[id]?.also { if (permission.optString("type") == "anyone") stored[id] = it.copy(public = true) }
        } ?: return error(ex, 404, "NOT_FOUND", "File not found: $id.")
        reply(ex, 200, JSONObject().put("kind", "drive#permission").put("id", "anyoneWithLink")
            .put("type", permission.optString("type")).put("role", permission.optString("role")))
    }

    private fun get(ex: HttpExchange, id: String, media: Boolean) {
        val file = file(id) ?: return error(ex, 404, "NOT_FOUND", "File not found: $id.")
        if (!media) return reply(ex, 200, json(file))
        ex.responseHeaders.set("Content-Type", file.mimeType)
        ex.sendResponseHeaders(200, if (file.bytes.isEmpty()) -1 else file.bytes.size.toLong())
        ex.responseBody.write(file.bytes)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun add(meta: JSONObject, mimeType: String, bytes: ByteArray): StoredFile = synchronized(this) {
        // The literal alias root is stored as the parent, whereas Drive records the actual id of
        // the root folder.
        val parents = meta.optJSONArray("parents")?.let { a -> List(a.length()) { a.getString(it) } } ?: listOf("root")
        val id = UUID.randomUUID().toString().replace("-", "")
        StoredFile(id, meta.optString("name").ifEmpty { "Untitled" }, mimeType, parents, bytes, false)
            .also { stored[id] = it }
    }

    /**
     * Every reply carries parents and a webViewLink on this server, whatever fields were asked
     * for, while Drive v3 returns only the requested fields, by default kind, id, name and
     * mimeType.
     */
    private fun json(f: StoredFile) = JSONObject().put("kind", "drive#file").put("id", f.id).put("name", f.name)
        .put("mimeType", f.mimeType).put("parents", JSONArray(f.parents)).put("webViewLink", "$baseUrl/file/d/${f.id}/view")

    private fun authorized(ex: HttpExchange): Boolean {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return false
        // Only the token's presence and expiry are checked, not its scopes.
        return synchronized(this) { (tokens[token] ?: 0) > System.currentTimeMillis() }
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A Drive-style error body: {"error": {"code", "message", "errors", "status"}}. */
    private fun error(ex: HttpExchange, code: Int, status: String, message: String) = reply(ex, code, JSONObject().put(
        "error", JSONObject().put("code", code).put("message", message).put("status", status)
            .put("errors", JSONArray().put(JSONObject().put("message", message).put("domain", "global")))))

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private class Tok(val text: String, val quoted: Boolean)

    /**
     * Turns a Drive `q` into a filter. Understands clauses joined by `and`:
     * `name = '…'`, `mimeType = '…'` (or `!=`), `'…' in parents` and `trashed = true|false`
     * (nothing here is ever trashed).
     */
    private fun query(q: String): (StoredFile) -> Boolean {
        val toks = Regex("""'((?:\\.|[^'\\])*)'|!=|=|[^\s'=!]+""").findAll(q).map { m ->
            m.groups[1]?.let { Tok(Regex("""\\(.)""").replace(it.value) { e -> e.groupValues[1] }, true) } ?: Tok(m.value, false)
        }.toList()
        val clauses = mutableListOf(mutableListOf<Tok>())
        toks.forEach { if (!it.quoted && it.text == "and") clauses += mutableListOf<Tok>() else clauses.last() += it }
        val tests = clauses.filter { it.isNotEmpty() }.map { c ->
            val (a, op, b) = c.takeIf { it.size == 3 } ?: throw IllegalArgumentException("Invalid Value: $q")
            when {
                a.quoted && op.text == "in" && b.text == "parents" -> { f: StoredFile -> a.text in f.parents }
                !a.quoted && (op.text == "=" || op.text == "!=") -> field(a.text, q).let { get ->
                    { f: StoredFile -> (get(f) == b.text) == (op.text == "=") }
                }
                else -> throw IllegalArgumentException("Invalid Value: $q")
            }
        }
        return { f -> tests.all { it(f) } }
    }

    private fun field(name: String, q: String): (StoredFile) -> String = when (name) {
        "name" -> StoredFile::name
        "mimeType" -> StoredFile::mimeType
        "trashed" -> { _ -> "false" }
        else -> throw IllegalArgumentException("Invalid Value: $q")
    }

    /** Splits a multipart body into (lower-cased headers, content) parts. */
    private fun multipart(body: ByteArray, boundary: String): List<Pair<Map<String, String>, ByteArray>> {
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableListOf<Pair<Map<String, String>, ByteArray>>()
        var pos = indexOf(body, delimiter, 0).also { require(it >= 0) { "No multipart boundary" } } + delimiter.size
        while (pos + 1 < body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos).also { require(it >= 0) { "Bad part" } }
            val headers = String(body, pos, headerEnd - pos).split("\r\n").filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val end = indexOf(body, "\r\n".toByteArray() + delimiter, headerEnd + 4).also { require(it >= 0) { "Unterminated part" } }
            parts += headers to body.copyOfRange(headerEnd + 4, end)
            pos = end + 2 + delimiter.size
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int =
        (from..haystack.size - needle.size).firstOrNull { i -> needle.indices.all { haystack[i + it] == needle[it] } } ?: -1
}

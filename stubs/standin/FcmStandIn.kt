// Stand-in for FCM's HTTP send endpoint (the legacy `/fcm/send`), for tests and the local run
// only; it is not part of the app. It accepts any server key, records every message in memory and
// answers as FCM does for one delivered message.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Local FCM send server on 127.0.0.1 and a free port. One-shot: start it, then stop it once. */
class FcmStandIn {

    /** One accepted push, as FcmSender sent it. */
    data class SentMessage(
        val serverKey: String,
        val to: String,
        val title: String,
        val body: String,
        val channel: String,
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var executor: ExecutorService? = null
    private val sent = mutableListOf<SentMessage>()
    private var nextId = 1L

    /** e.g. http://127.0.0.1:PORT; the send endpoint is `/fcm/send`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    fun start(): FcmStandIn {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "fcm-standin").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
    }

    /** Points FcmSender at this server through its system property. */
    fun pointAppHere() {
        System.setProperty("fliport.fcm.url", "$baseUrl/fcm/send")
    }

    // ── Inspection ────────────────────────────────────────────────────────────

    /** Every accepted message, oldest first. */
    @Synchronized fun messages(): List<SentMessage> = sent.toList()

    // ── Routing ───────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            val body = String(ex.requestBody.readBytes())
            val key = ex.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("key=") }?.removePrefix("key=")?.trim().orEmpty()
            when {
                ex.requestURI.path != "/fcm/send" -> text(ex, 404, "Not Found")
                ex.requestMethod != "POST" -> text(ex, 405, "Method Not Allowed")
                // FCM answers a missing or malformed key with a bare 401 page.
                key.isEmpty() -> text(ex, 401, "Unauthorized")
                else -> send(ex, key, JSONObject(body))
            }
        } catch (e: Exception) {
            // FCM's answer to a body that is not valid JSON.
            runCatching { text(ex, 400, "JSON_PARSING_ERROR: ${e.message}") }
        } finally {
            ex.close()
        }
    }

    // ── Endpoint ──────────────────────────────────────────────────────────────

    private fun send(ex: HttpExchange, serverKey: String, msg: JSONObject) {
        val to = msg.optString("to")
        // Only "to" is read here, so a message that carries just registration_ids gets this 400,
        // whereas FCM accepts registration_ids.
        if (to.isEmpty()) return text(ex, 400, "Missing \"to\" or \"registration_ids\" field")
        val notification = msg.optJSONObject("notification") ?: JSONObject()
        val channel = notification.optString("android_channel_id")
            .ifEmpty { msg.optJSONObject("data")?.optString("channel").orEmpty() }
        val id = synchronized(this) {
            sent += SentMessage(serverKey, to, notification.optString("title"), notification.optString("body"), channel)
            nextId++
        }
        // Every target counts as delivered here. FCM would put an error in results for an unknown
        // or unregistered token.
        reply(ex, 200, JSONObject().put("multicast_id", 7_000_000_000L + id).put("success", 1)
            .put("failure", 0).put("canonical_ids", 0)
            .put("results", JSONArray().put(JSONObject().put("message_id", "0:standin-$id"))))
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun text(ex: HttpExchange, code: Int, message: String) {
        val bytes = message.toByteArray()
        ex.responseHeaders.set("Content-Type", "text/plain; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

// Stand-in for the app's relay server, for tests and the start command; it is not the real server.
// One okhttp MockWebServer on 127.0.0.1 serves the HTTP API (/api/*) and the WebSocket (/ws) on a
// single port. All state is in memory and lives as long as the RelayServer object.
// Covers POST /api/register, GET /api/users, GET /api/users/{userid} and the /ws hello, blurt
// delivery and ack. The wire format follows net/EvlarixClient.kt and
// net/ConnectWebSocketListener.kt.
package com.evlarix.stubs.relay

import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * In-memory relay server. [start] binds it to 127.0.0.1 on [port] (0 picks a free port) and
 * returns the base URL to hand to `EvlarixClient`.
 *
 * Every map below is guarded by [lock]; the dispatcher and the socket callbacks run on
 * MockWebServer's threads.
 */
class RelayServer(private val port: Int = 0) {

    /** One registered account. The private key is kept only so tests can sign as the user. */
    class User(
        val userid: String,
        val handle: String,
        val dob: String?,
        val publicKeyPem: String,
        val privateKeyPem: String,
        val createdAt: Long,
        /** Base64 of the raw 32-byte X25519 key, once bound. */
        var x25519Public: String? = null,
        /** Whitespace-separated feature tokens, from the `Evlarix-Features` header. */
        var features: String? = null,
    )

    /** One blurt waiting in its recipient's queue until the recipient acks it. */
    class QueuedBlurt(
        val id: String,
        val fromUserid: String,
        val toUserid: String,
        val sentAt: Long,
        val messageType: String,
        val senderFeatures: String?,
        /** The envelope object exactly as the sender posted it. */
        val envelopeJson: String,
        val receivedAt: Long,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("fromUserid", fromUserid)
            .put("toUserid", toUserid)
            .put("sentAt", sentAt)
            .put("messageType", messageType)
            .put("senderFeatures", senderFeatures ?: JSONObject.NULL)
            .put("envelope", JSONObject(envelopeJson))
    }

    /** The live socket of a user and the liveness figures from its upgrade headers. */
    private class Session(val socket: WebSocket, val staleAfterMs: Long) {
        @Volatile var lastSeen: Long = System.currentTimeMillis()
    }

    private val lock = Any()
    private val users = LinkedHashMap<String, User>()
    private val queues = HashMap<String, MutableList<QueuedBlurt>>()
    private val sessions = HashMap<String, Session>()
    /** Approved relationships, each an unordered pair of userids. */
    private val connections = HashSet<Set<String>>()

    private val server = MockWebServer()
    private var started = false

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Nobody reads MockWebServer's record of requests, so drop it to keep memory flat.
                server.takeRequest(0, TimeUnit.MILLISECONDS)
                return try {
                    route(request)
                } catch (e: JSONException) {
                    error(400, "malformed json: ${e.message}")
                } catch (e: Exception) {
                    error(500, "server error: ${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        started = true
        return baseUrl()
    }

    fun baseUrl(): String = "http://127.0.0.1:${server.port}"

    fun shutdown() {
        val open = synchronized(lock) { sessions.values.toList().also { sessions.clear() } }
        open.forEach { it.socket.close(1001, "server shutting down") }
        if (started) server.shutdown()
        started = false
    }

    // ---- accessors for tests ------------------------------------------------

    fun user(userid: String): User? = synchronized(lock) { users[norm(userid)] }

    /** A copy of the registered users, keyed by userid, in registration order. */
    fun users(): Map<String, User> = synchronized(lock) { LinkedHashMap(users) }

    /** A copy of the blurts queued for [userid] and not yet acked, oldest first. */
    fun queue(userid: String): List<QueuedBlurt> = synchronized(lock) { queues[norm(userid)].orEmpty().toList() }

    fun isOnline(userid: String): Boolean = synchronized(lock) { onlineLocked(norm(userid)) }

    /** Record an approved relationship; lookup then shows each the other's public key. */
    fun connect(a: String, b: String) {
        synchronized(lock) { connections.add(setOf(norm(a), norm(b))) }
    }

    fun related(a: String, b: String): Boolean = synchronized(lock) { relatedLocked(norm(a), norm(b)) }

    /**
     * Queue a blurt for [to] and push it at once when [to] is online; it stays queued until
     * acked. Returns null when either user is unknown.
     */
    fun queueBlurt(
        from: String,
        to: String,
        envelope: JSONObject,
        sentAt: Long = System.currentTimeMillis(),
        messageType: String = "voice",
        senderFeatures: String? = null,
    ): QueuedBlurt? = synchronized(lock) {
        val f = norm(from)
        val t = norm(to)
        if (f !in users || t !in users) return null
        val b = QueuedBlurt(
            UUID.randomUUID().toString(), f, t, sentAt, messageType, senderFeatures,
            envelope.toString(), System.currentTimeMillis(),
        )
        queues.getOrPut(t) { mutableListOf() }.add(b)
        sessions[t]?.socket?.send(blurtFrame(b))
        b
    }

    // ---- HTTP ---------------------------------------------------------------

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "bad request line")
        val method = request.method.orEmpty()
        val path = url.encodedPath
        val seg = url.pathSegments
        return when {
            method == "POST" && path == "/api/register" -> register(request)
            method == "GET" && path == "/api/users" -> directory(url.queryParameter("requester"))
            method == "GET" && seg.size == 3 && seg[0] == "api" && seg[1] == "users" ->
                lookup(seg[2], url.queryParameter("requester"))
            method == "GET" && path == "/ws" -> openSocket(request, url)
            else -> error(404, "no route for $method $path")
        }
    }

    private fun register(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8())
        val userid = norm(body.optString("userid"))
        val handle = body.optString("handle").trim()
        val dob = if (body.has("dob") && !body.isNull("dob")) body.getString("dob") else null
        val x25519 = body.optString("x25519Public").takeIf { it.isNotEmpty() }
        if (userid.isBlank()) return error(400, "userid required")
        if (!USERID_RE.matches(userid)) return error(400, "invalid userid (grammar ^[a-z0-9._-]{3,30}\$)")
        if (handle.isEmpty()) return error(400, "handle required")
        if (x25519 != null && !isX25519Key(x25519)) return error(400, "x25519Public must be base64 of 32 bytes")

        // Generated outside the lock: RSA-2048 takes a moment.
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048)
        val kp = gen.generateKeyPair()
        val user = User(
            userid, handle, dob,
            pem("PUBLIC KEY", kp.public.encoded),
            pem("PRIVATE KEY", kp.private.encoded),
            System.currentTimeMillis(),
            x25519,
            request.getHeader(HEADER_FEATURES),
        )
        synchronized(lock) {
            if (userid in users) return error(409, "userid '$userid' already taken")
            users[userid] = user
        }
        return json(
            200,
            JSONObject()
                .put("userid", user.userid)
                .put("handle", user.handle)
                .put("publicKey", user.publicKeyPem)
                .put("privateKey", user.privateKeyPem)
                .put("dob", user.dob ?: JSONObject.NULL),
        )
    }

    private fun lookup(rawUserid: String, rawRequester: String?): MockResponse = synchronized(lock) {
        val userid = norm(rawUserid)
        val u = users[userid] ?: return error(404, "user not found")
        val requester = rawRequester?.let { norm(it) }
        // The public key marks a relationship: null unless the requester is the user or related.
        val showKey = requester != null && relatedLocked(requester, userid)
        json(
            200,
            JSONObject()
                .put("userid", u.userid)
                .put("handle", u.handle)
                .put("online", onlineLocked(userid))
                .put("publicKey", if (showKey) u.publicKeyPem else JSONObject.NULL)
                .put("features", u.features ?: JSONObject.NULL)
                .put("x25519Public", u.x25519Public ?: JSONObject.NULL),
        )
    }

    /** Every registered user except the requester, by userid. */
    private fun directory(rawRequester: String?): MockResponse = synchronized(lock) {
        val requester = norm(rawRequester.orEmpty())
        if (requester.isEmpty()) return error(400, "requester required")
        if (requester !in users) return error(404, "unknown requester")
        val arr = JSONArray()
        users.values.filter { it.userid != requester }.sortedBy { it.userid }.forEach { u ->
            arr.put(
                JSONObject()
                    .put("userid", u.userid)
                    .put("handle", u.handle)
                    .put("online", onlineLocked(u.userid))
                    .put("features", u.features ?: JSONObject.NULL),
            )
        }
        json(200, JSONObject().put("users", arr))
    }

    // ---- WebSocket ----------------------------------------------------------

    private fun openSocket(request: RecordedRequest, url: HttpUrl): MockResponse {
        val userid = norm(url.queryParameter("userid").orEmpty())
        if (userid.isEmpty()) return error(400, "userid required")
        if (user(userid) == null) return error(404, "unknown user")
        val heartbeatMs = headerInt(request, "Evlarix-Ack-HeartbeatMs", 60_000, 5_000, 600_000)
        val staleness = headerInt(request, "Evlarix-Ack-StalenessFactor", 4, 2, 10)
        val features = request.getHeader(HEADER_FEATURES)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    val u = users[userid]
                    if (u == null) {
                        webSocket.close(1008, "unknown user")
                        return
                    }
                    if (u.features == null) u.features = features
                    // One live socket per user: a new connection replaces the old one.
                    sessions.put(userid, Session(webSocket, heartbeatMs.toLong() * staleness))
                        ?.socket?.close(1000, "replaced by a newer connection")
                    val queued = queues[userid].orEmpty()
                    webSocket.send(
                        JSONObject().put("type", "hello").put("userid", userid)
                            .put("queuedCount", queued.size).toString(),
                    )
                    queued.forEach { webSocket.send(blurtFrame(it)) }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = try {
                    JSONObject(text)
                } catch (e: JSONException) {
                    webSocket.send(JSONObject().put("type", "error").put("reason", "malformed frame").toString())
                    return
                }
                synchronized(lock) {
                    val session = sessions[userid]?.takeIf { it.socket === webSocket } ?: return
                    session.lastSeen = System.currentTimeMillis()
                    when (frame.optString("type")) {
                        "ack" -> ack(userid, frame.optString("blurt_id"))
                        // heartbeat and ping_response only refresh lastSeen; others are ignored.
                        else -> {}
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                drop(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

            private fun drop(webSocket: WebSocket) {
                synchronized(lock) { if (sessions[userid]?.socket === webSocket) sessions.remove(userid) }
            }
        })
    }

    /** Caller holds [lock]. Removes the acked blurt and tells an online sender it was delivered. */
    private fun ack(userid: String, blurtId: String) {
        val queue = queues[userid] ?: return
        val b = queue.firstOrNull { it.id == blurtId } ?: return
        queue.remove(b)
        sessions[b.fromUserid]?.socket?.send(
            JSONObject().put("type", "receipt").put("blurt_id", b.id)
                .put("state", "delivered").put("toUserid", userid).toString(),
        )
    }

    // ---- helpers ------------------------------------------------------------

    /** Caller holds [lock]. Online while a socket is open and a frame came within the stale window. */
    private fun onlineLocked(userid: String): Boolean {
        val s = sessions[userid] ?: return false
        return System.currentTimeMillis() - s.lastSeen <= s.staleAfterMs
    }

    /** Caller holds [lock]. */
    private fun relatedLocked(a: String, b: String): Boolean = a == b || setOf(a, b) in connections

    private fun blurtFrame(b: QueuedBlurt): String = JSONObject().put("type", "blurt").put("blurt", b.toJson()).toString()

    private fun headerInt(request: RecordedRequest, name: String, default: Int, min: Int, max: Int): Int =
        request.getHeader(name)?.trim()?.toIntOrNull()?.coerceIn(min, max) ?: default

    private fun json(code: Int, body: JSONObject): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    private fun error(code: Int, message: String): MockResponse = json(code, JSONObject().put("error", message))

    companion object {
        const val HEADER_FEATURES = "Evlarix-Features"
        private val USERID_RE = Regex("^[a-z0-9._-]{3,30}$")

        /** Userids are stored and routed lower-case, as the client's crypto normalises them. */
        fun norm(userid: String): String = userid.trim().lowercase(Locale.ROOT)

        /** SPKI or PKCS#8 DER as PEM with 64-character lines, the encodings JCA's KeyFactory reads. */
        fun pem(label: String, der: ByteArray): String {
            val b64 = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)
            return "-----BEGIN $label-----\n$b64\n-----END $label-----\n"
        }

        private fun isX25519Key(b64: String): Boolean =
            runCatching { Base64.getDecoder().decode(b64).size == 32 }.getOrDefault(false)
    }
}

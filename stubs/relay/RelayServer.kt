// Stand-in for the app's relay server, for tests and the start command; it is not the real server.
// One okhttp MockWebServer on 127.0.0.1 serves the HTTP API (/api/*) and the WebSocket (/ws) on a
// single port. All state is in memory and lives as long as the RelayServer object.
// Covers POST /api/register, GET /api/users, GET /api/users/{userid}, the signed
// POST /api/users/{userid}/x25519-key and POST /api/users/delete, GET /api/users/{userid}/queued-count,
// connection requests (/api/connect-requests), one-time invite codes (/api/invites), blocks
// (/api/blocks), POST /api/blurts, channels and their invites (/api/channels), parental links
// (/api/parental-links) with parent approval of a child's contacts and GET /api/users/{child}/contacts,
// the played-receipts consent flag (POST /api/played-receipts-consent),
// and the /ws hello, blurt delivery, ack, receipt (delivered, and played with consent), connect_*, channel_*, parental_link_* and
// parent_approval_* events; and a plain ad stand-in (no ad service): GET /api/ads/current serves the
// creative a test put in, POST /api/ads/impression and /api/ads/click are logged.
// The wire format follows net/EvlarixClient.kt and net/ConnectWebSocketListener.kt.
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
import java.net.ServerSocket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * In-memory relay server. [start] binds it to 127.0.0.1 on [port] (0 picks a free port) and
 * returns the base URL to hand to `EvlarixClient`. [maxQueuedPerSender] caps the un-acked blurts one
 * sender may have queued for one recipient; a send beyond it gets 429 `queue_full` (a NAK for a
 * sender with the ack feature).
 *
 * Every map below is guarded by [lock]; the dispatcher and the socket callbacks run on
 * MockWebServer's threads.
 */
class RelayServer(private val port: Int = 0, val maxQueuedPerSender: Int = MAX_QUEUED_PER_SENDER) {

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
        /** Whitespace-separated feature tokens: the latest `senderFeatures` of its blurts, else the `Evlarix-Features` header. */
        var features: String? = null,
        /** Whether senders may be told that this user played their blurts (POST /api/played-receipts-consent). */
        @Volatile var playedReceiptsConsent: Boolean = false,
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

    /** One connection request; [status] is pending, approved, rejected or cancelled. */
    class ConnectRequest(
        val id: String,
        val requester: String,
        val target: String,
        @Volatile var status: String,
        val createdAt: Long,
        @Volatile var updatedAt: Long,
        val expiresAt: Long,
        /** `{id, name}` as the requester sent it, or null. */
        val introducedViaGroupJson: String?,
    )

    /** One one-time invite code. */
    private class InviteCode(
        val code: String,
        val inviterUserid: String,
        val inviteeLabel: String?,
        val createdAt: Long,
        val expiresAt: Long,
        val url: String,
        var redeemedBy: String? = null,
        var redeemedAt: Long? = null,
    )

    /** One channel; [members] maps each member's userid to its role, in joining order. */
    private class ChannelRec(val id: String, val name: String, var ownerUserid: String, val visibility: String, val createdAt: Long) {
        val members = LinkedHashMap<String, ChannelMemberRec>()
    }

    /** [role] is owner, admin or member. */
    private class ChannelMemberRec(var role: String, val joinedAt: Long)

    /** One channel invite; [status] is pending, accepted, declined or revoked. */
    private class ChannelInviteRec(val id: String, val channelId: String, val inviter: String, val invitee: String, var status: String)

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
    private val requests = LinkedHashMap<String, ConnectRequest>()
    private val invites = HashMap<String, InviteCode>()
    /** Blocks as (blocker, blocked). */
    private val blocks = LinkedHashSet<Pair<String, String>>()
    /** Acked blurts by id, for the `played` reports that follow. */
    private val delivered = HashMap<String, QueuedBlurt>()
    /** `receipt` frames for senders that were offline when the recipient acked, oldest first. */
    private val pendingReceipts = HashMap<String, MutableList<String>>()
    private val channels = LinkedHashMap<String, ChannelRec>()
    private val channelInvites = LinkedHashMap<String, ChannelInviteRec>()
    /** Parental links as (child, parent). */
    private val parentLinks = LinkedHashSet<Pair<String, String>>()
    /** The creative GET /api/ads/current serves; null serves no ad. */
    private var ad: JSONObject? = null
    /** Bodies of POST /api/ads/impression and /api/ads/click, oldest first. */
    private val adImpressions = mutableListOf<JSONObject>()
    private val adClicks = mutableListOf<JSONObject>()

    private var server = MockWebServer()
    private var started = false
    /** [port], or a free one picked at the first start; a start after [shutdown] serves there again. */
    private var boundPort = port

    /** Starts serving; after [shutdown] it serves again on the same port, with the same state. */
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
        val loopback = InetAddress.getByName("127.0.0.1")
        // A port of its own choosing: MockWebServer lets a given port (not 0) be bound again while
        // the connections of the last start wind down.
        if (boundPort == 0) boundPort = ServerSocket(0, 1, loopback).use { it.localPort }
        server.start(loopback, boundPort)
        started = true
        return baseUrl()
    }

    fun baseUrl(): String = "http://127.0.0.1:${server.port}"

    fun shutdown() {
        val open = synchronized(lock) { sessions.values.toList().also { sessions.clear() } }
        open.forEach { it.socket.close(1001, "server shutting down") }
        if (started) server.shutdown()
        // A MockWebServer starts once; the next start serves through a new one.
        if (started) server = MockWebServer()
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

    /** Every connection request, in creation order, whatever its status. */
    fun requests(): List<ConnectRequest> = synchronized(lock) { requests.values.toList() }

    /** The userids [userid] blocks. */
    fun blocks(userid: String): Set<String> =
        synchronized(lock) { blocks.filter { it.first == norm(userid) }.map { it.second }.toSet() }

    /**
     * Queue a blurt for [to] and push it at once when [to] is online; it stays queued until
     * acked. Skips the checks of POST /api/blurts (blocks, queue cap). Returns null when either
     * user is unknown.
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
        enqueueLocked(f, t, envelope, sentAt, messageType, senderFeatures)
    }

    /** The `receipt` frames held for [userid] until it next connects. */
    fun pendingReceipts(userid: String): List<JSONObject> =
        synchronized(lock) { pendingReceipts[norm(userid)].orEmpty().map { JSONObject(it) } }

    /**
     * Serves this creative from now on. [hotspotsJson] and [legacyActionJson] are JSON text, sent
     * as strings, as `fetchCurrentAd` reads them.
     */
    fun serveAd(
        id: String,
        brandLine: String,
        tagline: String,
        imageUrl: String? = null,
        advertiserLabel: String? = null,
        hotspotsJson: String = "[]",
        legacyActionJson: String? = null,
    ) = synchronized(lock) {
        ad = JSONObject()
            .put("id", id)
            .put("brandLine", brandLine)
            .put("tagline", tagline)
            .put("imageUrl", imageUrl ?: JSONObject.NULL)
            .put("advertiserLabel", advertiserLabel ?: JSONObject.NULL)
            .put("hotspotsJson", hotspotsJson)
            .put("legacyActionJson", legacyActionJson ?: JSONObject.NULL)
    }

    /** The impression beacons received, oldest first, as posted. */
    fun adImpressions(): List<JSONObject> = synchronized(lock) { adImpressions.toList() }

    /** The click beacons received, oldest first, as posted. */
    fun adClicks(): List<JSONObject> = synchronized(lock) { adClicks.toList() }

    // ---- HTTP ---------------------------------------------------------------

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "bad request line")
        val method = request.method.orEmpty()
        val path = url.encodedPath
        val seg = url.pathSegments
        return when {
            method == "POST" && path == "/api/register" -> register(request)
            method == "GET" && path == "/api/users" -> directory(url.queryParameter("requester"))
            method == "POST" && path == "/api/users/delete" -> deleteUser(body(request))
            method == "GET" && seg.size == 3 && seg[0] == "api" && seg[1] == "users" ->
                lookup(seg[2], url.queryParameter("requester"))
            method == "POST" && seg.size == 4 && seg[0] == "api" && seg[1] == "users" && seg[3] == "x25519-key" ->
                bindX25519Key(seg[2], body(request))
            method == "GET" && seg.size == 4 && seg[0] == "api" && seg[1] == "users" && seg[3] == "queued-count" ->
                queuedCount(seg[2])
            method == "POST" && path == "/api/blurts" -> postBlurt(request)
            method == "POST" && path == "/api/connect-requests" -> createRequest(body(request))
            method == "POST" && path == "/api/played-receipts-consent" -> setPlayedReceiptsConsent(body(request))
            method == "GET" && path == "/api/connect-requests" ->
                listRequests(url.queryParameter("userid"), url.queryParameter("direction"))
            method == "GET" && seg.size == 4 && seg[0] == "api" && seg[1] == "users" && seg[3] == "contacts" ->
                childContacts(seg[2], url.queryParameter("requester"))
            method == "POST" && seg.size == 4 && seg[0] == "api" && seg[1] == "connect-requests" &&
                (seg[3] == "parent-approve" || seg[3] == "parent-reject") ->
                parentDecideRequest(seg[2], seg[3], norm(body(request).optString("actorUserid")))
            method == "POST" && seg.size == 4 && seg[0] == "api" && seg[1] == "connect-requests" ->
                decideRequest(seg[2], seg[3], norm(body(request).optString("actorUserid")))
            method == "POST" && path == "/api/invites" -> createInvite(body(request))
            method == "GET" && seg.size == 3 && seg[0] == "api" && seg[1] == "invites" -> lookupInvite(seg[2])
            method == "POST" && seg.size == 4 && seg[0] == "api" && seg[1] == "invites" && seg[3] == "redeem" ->
                redeemInvite(seg[2], norm(body(request).optString("redeemerUserid")))
            path == "/api/blocks" && method == "GET" -> listBlocks(url.queryParameter("userid"))
            path == "/api/blocks" && (method == "POST" || method == "DELETE") -> {
                val b = body(request)
                setBlock(norm(b.optString("blockerUserid")), norm(b.optString("blockedUserid")), method == "POST")
            }
            method == "POST" && path == "/api/channels" -> createChannel(body(request))
            method == "GET" && path == "/api/channels" -> listChannels(url.queryParameter("userid"))
            method == "POST" && path == "/api/channels/invites" -> inviteToChannel(body(request))
            method == "GET" && path == "/api/channels/invites" -> listChannelInvites(url.queryParameter("userid"))
            method == "POST" && seg.size == 5 && seg[0] == "api" && seg[1] == "channels" && seg[2] == "invites" ->
                resolveChannelInvite(seg[3], seg[4], norm(body(request).optString("actorUserid")))
            method == "GET" && seg.size == 3 && seg[0] == "api" && seg[1] == "channels" -> getChannel(seg[2], url.queryParameter("userid"))
            method == "POST" && seg.size == 5 && seg[0] == "api" && seg[1] == "channels" && seg[3] == "members" && seg[4] == "remove" ->
                removeChannelMember(seg[2], body(request))
            path == "/api/parental-links" && method == "GET" ->
                listParentalLinks(url.queryParameter("userid"), url.queryParameter("direction"))
            path == "/api/parental-links" && (method == "POST" || method == "DELETE") -> {
                val b = body(request)
                setParentalLink(norm(b.optString("childUserid")), norm(b.optString("parentUserid")), method == "POST")
            }
            method == "GET" && path == "/api/ads/current" -> synchronized(lock) { json(200, JSONObject().put("ad", ad ?: JSONObject.NULL)) }
            method == "POST" && path == "/api/ads/impression" -> logAdBeacon(adImpressions, body(request))
            method == "POST" && path == "/api/ads/click" -> logAdBeacon(adClicks, body(request))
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

    /** Every registered user except the requester and those in a block with it, by userid. */
    private fun directory(rawRequester: String?): MockResponse = synchronized(lock) {
        val requester = norm(rawRequester.orEmpty())
        if (requester.isEmpty()) return error(400, "requester required")
        if (requester !in users) return error(404, "unknown requester")
        val arr = JSONArray()
        users.values.filter { it.userid != requester && !blockedLocked(requester, it.userid) }.sortedBy { it.userid }.forEach { u ->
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

    /**
     * Binds the user's X25519 key, once. The signature is SHA256withRSA by the user's RSA key over
     * `x25519:<userid>:<timestamp>:<x25519Public>`, with the userid as it appears in the path.
     * 404 unknown user, 400 malformed body, 401 bad or stale signature, 409 a key is already bound.
     */
    private fun bindX25519Key(rawUserid: String, body: JSONObject): MockResponse = synchronized(lock) {
        val u = users[norm(rawUserid)] ?: return error(404, "user not found")
        val key = body.optString("x25519Public")
        val ts = body.opt("timestamp")
        val sig = body.optString("signature")
        if (!isX25519Key(key)) return error(400, "x25519Public must be base64 of 32 bytes")
        if (ts !is Int && ts !is Long) return error(400, "timestamp must be an integer (epoch ms)")
        if (sig.isEmpty()) return error(400, "signature required")
        val signed = "x25519:$rawUserid:$ts:$key"
        signatureProblem(u, (ts as Number).toLong(), signed, sig)?.let { return error(401, it) }
        if (u.x25519Public != null) return error(409, "x25519 key already set")
        u.x25519Public = key
        json(200, JSONObject().put("ok", true).put("userid", u.userid).put("x25519Public", key))
    }

    /** 404 for an unknown user, else `{"count": n}` with n the blurts queued for it and not yet acked. */
    private fun queuedCount(rawUserid: String): MockResponse = synchronized(lock) {
        val userid = norm(rawUserid)
        if (userid !in users) return error(404, "user not found")
        json(200, JSONObject().put("count", queues[userid].orEmpty().size))
    }

    /** Stores the user's played-receipts consent, which decides whether their `played` reports reach senders. */
    private fun setPlayedReceiptsConsent(body: JSONObject): MockResponse = synchronized(lock) {
        val user = users[norm(body.optString("userid"))] ?: return error(404, "user not found")
        if (!body.has("consent")) return error(400, "consent required")
        user.playedReceiptsConsent = body.getBoolean("consent")
        json(200, JSONObject().put("ok", true))
    }

    /**
     * Deletes the user after checking the SHA256withRSA signature over `delete:<userid>:<timestamp>`.
     * Drops its record, incoming queue, held receipts, connections, requests, invite codes, blocks,
     * channel memberships (as if it left) and invites, and parental links, and closes its socket;
     * blurts it sent stay queued for their recipients.
     * 404 unknown user, 400 malformed body, 401 bad or stale signature.
     */
    private fun deleteUser(body: JSONObject): MockResponse {
        val socket = synchronized(lock) {
            val raw = body.optString("userid")
            val userid = norm(raw)
            val u = users[userid] ?: return error(404, "user not found")
            val ts = body.opt("timestamp")
            val sig = body.optString("signature")
            if ((ts !is Int && ts !is Long) || sig.isEmpty()) return error(400, "userid, timestamp and signature required")
            signatureProblem(u, (ts as Number).toLong(), "delete:$raw:$ts", sig)?.let { return error(401, it) }
            users.remove(userid)
            queues.remove(userid)
            pendingReceipts.remove(userid)
            connections.removeAll { userid in it }
            requests.values.removeAll { it.requester == userid || it.target == userid }
            invites.values.removeAll { it.inviterUserid == userid }
            blocks.removeAll { it.first == userid || it.second == userid }
            channels.values.filter { userid in it.members }.forEach { removeMemberLocked(it, userid) }
            channelInvites.values.removeAll { it.inviter == userid || it.invitee == userid }
            parentLinks.removeAll { it.first == userid || it.second == userid }
            sessions.remove(userid)?.socket
        }
        socket?.close(1000, "account deleted")
        return json(200, JSONObject().put("ok", true))
    }

    // ---- blurts -------------------------------------------------------------

    /**
     * Relays one blurt as sendTcae1Blurt / sendKexBlurt post it: `{fromUserid, toUserid, envelope,
     * sentAt, senderFeatures, messageType}`. The envelope, sentAt, messageType and userids are kept
     * verbatim (the recipient binds them into the AEAD data). On success the blurt is queued for
     * the recipient, pushed to its live socket and answered `{"ok":true,"blurtId":id}`.
     *
     * Failures, in order: NAK 400 `malformed` (bad JSON or fields; messageType is `tcae1-kex` or,
     * ASCII-lower-cased as the client's crypto folds it, matches `^[a-z][a-z-]{0,31}$`; messageType
     * `tcae1-kex` and cryptoFormat `tcae1-kex` only together), NAK 403 `auth_failed` for an
     * unknown sender, 404 `{"error":"recipient not found"}`, NAK 403 `auth_failed` for a block
     * either way, and 429
     * `{"error":"queue_full","queued":n}` once the sender has [maxQueuedPerSender] un-acked blurts
     * queued for that recipient.
     */
    private fun postBlurt(request: RecordedRequest): MockResponse {
        val j = try {
            JSONObject(request.body.readUtf8())
        } catch (e: JSONException) {
            return nak(400, NAK_MALFORMED, "body is not a JSON object")
        }
        val from = norm(j.optString("fromUserid"))
        val to = norm(j.optString("toUserid"))
        val envelope = j.optJSONObject("envelope")
        val sentAt = j.opt("sentAt")
        val messageType = j.opt("messageType")
        val senderFeatures = if (j.isNull("senderFeatures")) null else j.opt("senderFeatures")
        when {
            from.isEmpty() || to.isEmpty() -> return nak(400, NAK_MALFORMED, "fromUserid and toUserid required")
            envelope == null -> return nak(400, NAK_MALFORMED, "envelope must be an object")
            sentAt !is Int && sentAt !is Long -> return nak(400, NAK_MALFORMED, "sentAt must be an integer (epoch ms)")
            messageType !is String || (asciiLower(messageType) != KEX_TYPE && !MESSAGE_TYPE_RE.matches(asciiLower(messageType))) ->
                return nak(400, NAK_MALFORMED, "messageType must be $KEX_TYPE or match ${MESSAGE_TYPE_RE.pattern}")
            senderFeatures != null && senderFeatures !is String -> return nak(400, NAK_MALFORMED, "senderFeatures must be a string")
            (asciiLower(messageType) == KEX_TYPE) != (envelope.optString("cryptoFormat") == KEX_TYPE) ->
                return nak(400, NAK_MALFORMED, "messageType and cryptoFormat $KEX_TYPE go together")
        }
        messageType as String
        senderFeatures as String?
        synchronized(lock) {
            val sender = users[from] ?: return nak(403, NAK_AUTH_FAILED, "unknown sender")
            if (to !in users) return error(404, "recipient not found")
            if (blockedLocked(from, to)) return nak(403, NAK_AUTH_FAILED, "blocked")
            val queued = queues[to].orEmpty().count { it.fromUserid == from }
            if (queued >= maxQueuedPerSender) return queueFullLocked(request, to, queued)
            // The sender's advertised features follow its latest blurt.
            if (!senderFeatures.isNullOrBlank()) sender.features = senderFeatures
            val b = enqueueLocked(from, to, envelope, (sentAt as Number).toLong(), messageType, senderFeatures)
            return json(200, JSONObject().put("ok", true).put("blurtId", b.id))
        }
    }

    /**
     * Caller holds [lock]. 429 `queue_full`: a sender that announced the ack feature (its
     * `Evlarix-Features` header) gets it as a retry-eligible NAK with [to]'s queue state, any other
     * sender the plain `{"error":"queue_full","queued":n}`.
     */
    private fun queueFullLocked(request: RecordedRequest, to: String, queued: Int): MockResponse {
        if (FEATURE_ACK !in request.getHeader(HEADER_FEATURES).orEmpty().split(' ')) {
            return json(429, JSONObject().put("error", "queue_full").put("queued", queued))
        }
        val state = JSONObject().put("status", if (onlineLocked(to)) "online" else "offline")
            .put("queueSize", queued).put("queueMax", maxQueuedPerSender)
        return json(
            429,
            JSONObject().put("ok", false).put("error", "queue_full").put("retry_eligible", true)
                .put("retry_after_ms", QUEUE_FULL_RETRY_AFTER_MS).put("recipient_state", state),
        )
    }

    /** Caller holds [lock]; both users exist. Appends to [to]'s queue and pushes when it is online. */
    private fun enqueueLocked(
        from: String,
        to: String,
        envelope: JSONObject,
        sentAt: Long,
        messageType: String,
        senderFeatures: String?,
    ): QueuedBlurt {
        val b = QueuedBlurt(
            UUID.randomUUID().toString(), from, to, sentAt, messageType, senderFeatures,
            envelope.toString(), System.currentTimeMillis(),
        )
        queues.getOrPut(to) { mutableListOf() }.add(b)
        sessions[to]?.socket?.send(blurtFrame(b))
        return b
    }

    // ---- connection requests ------------------------------------------------

    private fun createRequest(body: JSONObject): MockResponse = synchronized(lock) {
        val from = norm(body.optString("requesterUserid"))
        val to = norm(body.optString("targetUserid"))
        if (from.isEmpty() || to.isEmpty()) return error(400, "requesterUserid and targetUserid required")
        if (from == to) return error(400, "cannot request yourself")
        if (from !in users) return error(404, "unknown requester")
        if (to !in users) return error(404, "unknown target")
        if (blockedLocked(from, to)) return error(403, "blocked")
        if (setOf(from, to) in connections) return error(409, "already connected")
        if (pendingLocked(from, to).isNotEmpty()) return error(409, "a request is already pending")
        val now = System.currentTimeMillis()
        val r = ConnectRequest(
            UUID.randomUUID().toString(), from, to, "pending", now, now, now + REQUEST_TTL_MS,
            body.optJSONObject("introducedViaGroup")?.toString(),
        )
        requests[r.id] = r
        sendLocked(to, JSONObject().put("type", "connect_request").put("request", requestJsonLocked(r)))
        json(200, JSONObject().put("ok", true).put("request", requestJsonLocked(r)))
    }

    /** Pending requests [rawUserid] received (incoming) or sent (outgoing), or waiting for it as a parent (parent_approvals). */
    private fun listRequests(rawUserid: String?, direction: String?): MockResponse = synchronized(lock) {
        val userid = norm(rawUserid.orEmpty())
        if (userid !in users) return error(404, "unknown user")
        val mine: (ConnectRequest) -> Boolean = when (direction) {
            "incoming" -> { r -> r.status == "pending" && r.target == userid }
            "outgoing" -> { r -> r.status == "pending" && r.requester == userid }
            "parent_approvals" -> { r -> r.status == "pending_parent" && userid in parentsOfLocked(r) }
            else -> return error(400, "direction must be incoming, outgoing or parent_approvals")
        }
        val arr = JSONArray()
        requests.values.filter { mine(it) }.forEach { arr.put(requestJsonLocked(it)) }
        json(200, JSONObject().put("requests", arr))
    }

    /**
     * approve / reject by the target, cancel by the requester; only a pending request. Approving a
     * request with a child on either side (a user with a parental link) leaves it pending_parent and
     * sends `parent_approval_needed` to every parent of either side.
     */
    private fun decideRequest(id: String, verb: String, actor: String): MockResponse = synchronized(lock) {
        if (verb !in setOf("approve", "reject", "cancel")) return error(404, "no route for POST $verb")
        val r = requests[id] ?: return error(404, "request not found")
        if (actor != (if (verb == "cancel") r.requester else r.target)) return error(403, "actor may not $verb this request")
        if (r.status != "pending") return error(409, "request is ${r.status}")
        r.updatedAt = System.currentTimeMillis()
        when (verb) {
            "approve" -> {
                val parents = parentsOfLocked(r)
                if (parents.isNotEmpty()) {
                    r.status = "pending_parent"
                    parents.forEach { sendLocked(it, JSONObject().put("type", "parent_approval_needed").put("request", requestJsonLocked(r))) }
                } else {
                    r.status = "approved"
                    connections.add(setOf(r.requester, r.target))
                    sendLocked(r.requester, JSONObject().put("type", "connect_approved").put("request", requestJsonLocked(r)))
                }
            }
            "reject" -> r.status = "rejected"
            "cancel" -> {
                r.status = "cancelled"
                sendLocked(r.target, JSONObject().put("type", "connect_cancelled").put("requestId", r.id))
            }
        }
        json(200, JSONObject().put("request", requestJsonLocked(r)))
    }

    // ---- channels -----------------------------------------------------------

    /** Caller holds [lock]. The Channel object of jsonToChannel; myRole is [viewer]'s role, null when not a member. */
    private fun channelJsonLocked(c: ChannelRec, viewer: String): JSONObject = JSONObject()
        .put("id", c.id)
        .put("name", c.name)
        .put("ownerUserid", c.ownerUserid)
        .put("visibility", c.visibility)
        .put("createdAt", c.createdAt)
        .put("myRole", c.members[viewer]?.role ?: JSONObject.NULL)

    /** Caller holds [lock]. The ChannelInvite object of jsonToChannelInvite. */
    private fun channelInviteJsonLocked(i: ChannelInviteRec): JSONObject = JSONObject()
        .put("id", i.id)
        .put("channelId", i.channelId)
        .put("channelName", channels[i.channelId]?.name ?: JSONObject.NULL)
        .put("channelVisibility", channels[i.channelId]?.visibility ?: JSONObject.NULL)
        .put("inviter", i.inviter)
        .put("inviterHandle", users[i.inviter]?.handle ?: JSONObject.NULL)
        .put("invitee", i.invitee)
        .put("status", i.status)

    /** Caller holds [lock]. */
    private fun administersLocked(c: ChannelRec, userid: String): Boolean = c.members[userid]?.role in setOf("owner", "admin")

    /** The owner becomes the channel's first member, with role owner. */
    private fun createChannel(body: JSONObject): MockResponse = synchronized(lock) {
        val owner = norm(body.optString("ownerUserid"))
        val name = body.optString("name").trim()
        val visibility = body.optString("visibility", "private")
        if (owner !in users) return error(404, "unknown owner")
        if (name.isEmpty()) return error(400, "name required")
        if (visibility != "private" && visibility != "public") return error(400, "visibility must be private or public")
        val now = System.currentTimeMillis()
        val c = ChannelRec(UUID.randomUUID().toString(), name, owner, visibility, now)
        c.members[owner] = ChannelMemberRec("owner", now)
        channels[c.id] = c
        json(200, JSONObject().put("channel", channelJsonLocked(c, owner)))
    }

    /** The channels [rawUserid] is a member of. */
    private fun listChannels(rawUserid: String?): MockResponse = synchronized(lock) {
        val userid = norm(rawUserid.orEmpty())
        if (userid !in users) return error(404, "unknown user")
        val arr = JSONArray()
        channels.values.filter { userid in it.members }.forEach { arr.put(channelJsonLocked(it, userid)) }
        json(200, JSONObject().put("channels", arr))
    }

    /** The channel and its members; 404 unknown channel, 403 a private channel the user is not in. */
    private fun getChannel(id: String, rawUserid: String?): MockResponse = synchronized(lock) {
        val userid = norm(rawUserid.orEmpty())
        val c = channels[id] ?: return error(404, "channel not found")
        if (c.visibility == "private" && userid !in c.members) return error(403, "not a member")
        val members = JSONArray()
        c.members.forEach { (uid, m) -> members.put(JSONObject().put("userid", uid).put("role", m.role).put("joinedAt", m.joinedAt)) }
        json(200, JSONObject().put("channel", channelJsonLocked(c, userid)).put("members", members))
    }

    /**
     * Owners and admins invite (any member of a public channel too); the invitee gets
     * `channel_invite`. 404 unknown channel or invitee, 403 not allowed or a block either way,
     * 409 already a member or already invited.
     */
    private fun inviteToChannel(body: JSONObject): MockResponse = synchronized(lock) {
        val c = channels[body.optString("channelId")] ?: return error(404, "channel not found")
        val inviter = norm(body.optString("inviterUserid"))
        val invitee = norm(body.optString("inviteeUserid"))
        if (invitee !in users) return error(404, "unknown invitee")
        if (!administersLocked(c, inviter) && !(c.visibility == "public" && inviter in c.members)) {
            return error(403, "only the channel's owner and admins may invite")
        }
        if (blockedLocked(inviter, invitee)) return error(403, "blocked")
        if (invitee in c.members) return error(409, "already a member")
        if (channelInvites.values.any { it.channelId == c.id && it.invitee == invitee && it.status == "pending" }) {
            return error(409, "already invited")
        }
        val inv = ChannelInviteRec(UUID.randomUUID().toString(), c.id, inviter, invitee, "pending")
        channelInvites[inv.id] = inv
        sendLocked(invitee, JSONObject().put("type", "channel_invite").put("invite", channelInviteJsonLocked(inv)))
        json(200, JSONObject().put("ok", true).put("invite", channelInviteJsonLocked(inv)))
    }

    /** The pending invites addressed to [rawUserid]. */
    private fun listChannelInvites(rawUserid: String?): MockResponse = synchronized(lock) {
        val userid = norm(rawUserid.orEmpty())
        if (userid !in users) return error(404, "unknown user")
        val arr = JSONArray()
        channelInvites.values.filter { it.invitee == userid && it.status == "pending" }.forEach { arr.put(channelInviteJsonLocked(it)) }
        json(200, JSONObject().put("invites", arr))
    }

    /**
     * accept / decline by the invitee, revoke by the inviter or an admin; only a pending invite.
     * Accepting makes the invitee a member: the inviter gets `channel_invite_accepted`, the other
     * members `channel_member_joined`. Revoking sends the invitee `channel_invite_revoked`.
     */
    private fun resolveChannelInvite(id: String, action: String, actor: String): MockResponse = synchronized(lock) {
        if (action !in setOf("accept", "decline", "revoke")) return error(404, "no route for POST $action")
        val inv = channelInvites[id] ?: return error(404, "invite not found")
        val c = channels[inv.channelId] ?: return error(404, "channel not found")
        val allowed = if (action == "revoke") actor == inv.inviter || administersLocked(c, actor) else actor == inv.invitee
        if (!allowed) return error(403, "actor may not $action this invite")
        if (inv.status != "pending") return error(409, "invite is ${inv.status}")
        when (action) {
            "accept" -> {
                inv.status = "accepted"
                val others = c.members.keys.filter { it != inv.inviter }
                c.members[inv.invitee] = ChannelMemberRec("member", System.currentTimeMillis())
                sendLocked(inv.inviter, JSONObject().put("type", "channel_invite_accepted").put("invite", channelInviteJsonLocked(inv)))
                others.forEach {
                    sendLocked(it, JSONObject().put("type", "channel_member_joined").put("channelId", c.id).put("userid", inv.invitee))
                }
            }
            "decline" -> inv.status = "declined"
            "revoke" -> {
                inv.status = "revoked"
                sendLocked(inv.invitee, JSONObject().put("type", "channel_invite_revoked").put("inviteId", inv.id).put("channelId", c.id))
            }
        }
        json(200, JSONObject().put("ok", true).put("invite", channelInviteJsonLocked(inv)))
    }

    /**
     * Anyone may remove themselves (leave); otherwise the actor must be an owner or admin and the
     * target not the owner. The removed user and the remaining members get `channel_member_removed`.
     */
    private fun removeChannelMember(id: String, body: JSONObject): MockResponse = synchronized(lock) {
        val c = channels[id] ?: return error(404, "channel not found")
        val actor = norm(body.optString("actorUserid"))
        val target = norm(body.optString("targetUserid"))
        if (target !in c.members) return error(404, "not a member")
        if (actor != target && (!administersLocked(c, actor) || c.members[target]?.role == "owner")) {
            return error(403, "actor may not remove this member")
        }
        val notify = c.members.keys.toList()
        removeMemberLocked(c, target)
        notify.forEach { sendLocked(it, JSONObject().put("type", "channel_member_removed").put("channelId", c.id).put("userid", target)) }
        json(200, JSONObject().put("ok", true))
    }

    /**
     * Caller holds [lock]. When the owner goes, the first admin (else the longest-standing member)
     * becomes owner; a channel left empty is deleted with its invites.
     */
    private fun removeMemberLocked(c: ChannelRec, userid: String) {
        c.members.remove(userid)
        if (c.members.isEmpty()) {
            channels.remove(c.id)
            channelInvites.values.removeAll { it.channelId == c.id }
        } else if (c.ownerUserid == userid) {
            val heir = c.members.entries.firstOrNull { it.value.role == "admin" } ?: c.members.entries.first()
            heir.value.role = "owner"
            c.ownerUserid = heir.key
        }
    }

    // ---- parental links -----------------------------------------------------

    /**
     * Adds or removes the link (child, parent). Both get `parental_link_added` (the parent with
     * `childHandle`, the child with `parentHandle`) or `parental_link_removed`. 404 unknown user
     * or, removing, no such link; 400 linking to oneself; 409 already linked.
     */
    private fun setParentalLink(child: String, parent: String, add: Boolean): MockResponse = synchronized(lock) {
        if (child !in users || parent !in users) return error(404, "unknown user")
        if (child == parent) return error(400, "cannot be your own parent")
        val frame = JSONObject().put("childUserid", child).put("parentUserid", parent)
        if (add) {
            if (!parentLinks.add(child to parent)) return error(409, "already linked")
            frame.put("type", "parental_link_added")
            sendLocked(parent, JSONObject(frame.toString()).put("childHandle", users.getValue(child).handle))
            sendLocked(child, frame.put("parentHandle", users.getValue(parent).handle))
        } else {
            if (!parentLinks.remove(child to parent)) return error(404, "no such link")
            frame.put("type", "parental_link_removed")
            sendLocked(parent, frame)
            sendLocked(child, frame)
        }
        json(200, JSONObject().put("ok", true))
    }

    /** `{"parents": [...]}` or `{"children": [...]}` of [rawUserid], each `{userid, handle}`. */
    private fun listParentalLinks(rawUserid: String?, direction: String?): MockResponse = synchronized(lock) {
        val userid = norm(rawUserid.orEmpty())
        if (userid !in users) return error(404, "unknown user")
        val linked = when (direction) {
            "parents" -> parentLinks.filter { it.first == userid }.map { it.second }
            "children" -> parentLinks.filter { it.second == userid }.map { it.first }
            else -> return error(400, "direction must be parents or children")
        }
        val arr = JSONArray()
        linked.forEach { arr.put(JSONObject().put("userid", it).put("handle", users[it]?.handle ?: JSONObject.NULL)) }
        json(200, JSONObject().put(direction, arr))
    }

    /** Caller holds [lock]. The parents of either side of [r]. */
    private fun parentsOfLocked(r: ConnectRequest): Set<String> =
        parentLinks.filter { it.first == r.requester || it.first == r.target }.map { it.second }.toSet()

    /**
     * [rawChild]'s contacts and its requests waiting for a parent, for a linked parent or the child
     * itself. 404 unknown child, 403 anyone else.
     */
    private fun childContacts(rawChild: String, rawRequester: String?): MockResponse = synchronized(lock) {
        val child = norm(rawChild)
        val requester = norm(rawRequester.orEmpty())
        if (child !in users) return error(404, "user not found")
        if (requester != child && (child to requester) !in parentLinks) return error(403, "not a parent of $child")
        val contacts = JSONArray()
        connections.filter { child in it }.map { (it - child).single() }.sorted().forEach {
            contacts.put(JSONObject().put("userid", it).put("handle", users[it]?.handle ?: JSONObject.NULL))
        }
        val pending = JSONArray()
        requests.values.filter { it.status == "pending_parent" && child in setOf(it.requester, it.target) }
            .forEach { pending.put(requestJsonLocked(it)) }
        json(200, JSONObject().put("contacts", contacts).put("pendingParent", pending))
    }

    /**
     * parent-approve / parent-reject by a parent of either side, on a request in pending_parent;
     * the first decision settles it. Approving connects the pair; both sides get
     * `parent_approval_complete` or `parent_approval_rejected`. 404 unknown request, 403 not a
     * parent of either side, 409 not waiting for a parent.
     */
    private fun parentDecideRequest(id: String, verb: String, actor: String): MockResponse = synchronized(lock) {
        val r = requests[id] ?: return error(404, "request not found")
        if (actor !in parentsOfLocked(r)) return error(403, "actor is not a parent of either side")
        if (r.status != "pending_parent") return error(409, "request is ${r.status}")
        r.updatedAt = System.currentTimeMillis()
        val frame = if (verb == "parent-approve") {
            r.status = "approved"
            connections.add(setOf(r.requester, r.target))
            JSONObject().put("type", "parent_approval_complete").put("approverUserid", actor)
        } else {
            r.status = "rejected"
            JSONObject().put("type", "parent_approval_rejected").put("rejectorUserid", actor)
        }
        frame.put("request", requestJsonLocked(r))
        sendLocked(r.requester, frame)
        sendLocked(r.target, frame)
        json(200, JSONObject().put("request", requestJsonLocked(r)))
    }

    // ---- invite codes -------------------------------------------------------

    private fun createInvite(body: JSONObject): MockResponse = synchronized(lock) {
        val inviter = norm(body.optString("inviterUserid"))
        if (inviter !in users) return error(404, "unknown inviter")
        val label = body.optString("inviteeLabel").takeIf { it.isNotBlank() }
        var code: String
        do {
            code = UUID.randomUUID().toString().replace("-", "").take(10)
        } while (code in invites)
        val now = System.currentTimeMillis()
        val inv = InviteCode(code, inviter, label, now, now + INVITE_TTL_MS, "${baseUrl()}/i/$code")
        invites[code] = inv
        json(200, JSONObject().put("invite", inviteJson(inv)))
    }

    /** 404 for an unknown code, 410 once it is redeemed or expired. */
    private fun lookupInvite(code: String): MockResponse = synchronized(lock) {
        val inv = invites[code] ?: return error(404, "invite not found")
        if (inv.redeemedBy != null || System.currentTimeMillis() > inv.expiresAt) return error(410, "invite used or expired")
        json(200, JSONObject().put("invite", inviteJson(inv)).put("inviterHandle", users[inv.inviterUserid]?.handle ?: JSONObject.NULL))
    }

    /**
     * Marks the code redeemed and connects redeemer and inviter at once, recorded as an approved
     * request from the inviter to the redeemer; the inviter gets `connect_approved`.
     */
    private fun redeemInvite(code: String, redeemer: String): MockResponse = synchronized(lock) {
        val inv = invites[code] ?: return error(404, "invite not found")
        if (redeemer !in users) return error(404, "unknown redeemer")
        if (inv.redeemedBy != null || System.currentTimeMillis() > inv.expiresAt) return error(410, "invite used or expired")
        if (redeemer == inv.inviterUserid) return error(400, "cannot redeem your own invite")
        if (blockedLocked(redeemer, inv.inviterUserid)) return error(403, "blocked")
        val now = System.currentTimeMillis()
        inv.redeemedBy = redeemer
        inv.redeemedAt = now
        connections.add(setOf(redeemer, inv.inviterUserid))
        val r = ConnectRequest(UUID.randomUUID().toString(), inv.inviterUserid, redeemer, "approved", now, now, now, null)
        requests[r.id] = r
        sendLocked(inv.inviterUserid, JSONObject().put("type", "connect_approved").put("request", requestJsonLocked(r)))
        json(
            200,
            JSONObject().put("inviterUserid", inv.inviterUserid)
                .put("inviterHandle", users[inv.inviterUserid]?.handle ?: JSONObject.NULL),
        )
    }

    // ---- blocks -------------------------------------------------------------

    /**
     * Adds (idempotently) or removes a block. Adding drops the pair's connection and cancels
     * pending requests between them, without telling either side.
     */
    private fun setBlock(blocker: String, blocked: String, add: Boolean): MockResponse = synchronized(lock) {
        if (blocker.isEmpty() || blocked.isEmpty()) return error(400, "blockerUserid and blockedUserid required")
        if (blocker == blocked) return error(400, "cannot block yourself")
        if (blocker !in users || blocked !in users) return error(404, "unknown user")
        if (!add) {
            blocks.remove(blocker to blocked)
            return json(200, JSONObject().put("ok", true))
        }
        blocks.add(blocker to blocked)
        connections.remove(setOf(blocker, blocked))
        pendingLocked(blocker, blocked).forEach {
            it.status = "cancelled"
            it.updatedAt = System.currentTimeMillis()
        }
        json(200, JSONObject().put("ok", true))
    }

    private fun listBlocks(rawUserid: String?): MockResponse = synchronized(lock) {
        val userid = norm(rawUserid.orEmpty())
        if (userid !in users) return error(404, "unknown user")
        json(200, JSONObject().put("blocked", JSONArray(blocks.filter { it.first == userid }.map { it.second })))
    }

    // ---- ads ----------------------------------------------------------------

    /** Logs an impression or click beacon; 400 without `ad_id`, else 204. */
    private fun logAdBeacon(log: MutableList<JSONObject>, body: JSONObject): MockResponse = synchronized(lock) {
        if (body.optString("ad_id").isEmpty()) return error(400, "ad_id required")
        log.add(body)
        MockResponse().setResponseCode(204)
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
                    pendingReceipts.remove(userid)?.forEach { webSocket.send(it) }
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
                        "receipt" -> if (frame.optString("state") == "played") played(userid, frame.optString("blurt_id"))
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

    /**
     * Caller holds [lock]. Removes the acked blurt and sends its sender a `delivered` receipt, at
     * once when online, else held until it connects (dropped if the sender was deleted).
     */
    private fun ack(userid: String, blurtId: String) {
        val queue = queues[userid] ?: return
        val b = queue.firstOrNull { it.id == blurtId } ?: return
        queue.remove(b)
        delivered[b.id] = b
        receiptLocked(b, "delivered")
    }

    /**
     * Caller holds [lock]. [userid] played its blurt [blurtId] (acked or still queued): its sender
     * gets a `played` receipt when [userid] consents; without consent the report is dropped.
     */
    private fun played(userid: String, blurtId: String) {
        val b = (delivered[blurtId] ?: queues[userid]?.firstOrNull { it.id == blurtId })?.takeIf { it.toUserid == userid } ?: return
        if (users[userid]?.playedReceiptsConsent != true) return
        receiptLocked(b, "played")
    }

    /** Caller holds [lock]. Sends [b]'s sender a receipt in [state], at once when online, else held until it connects. */
    private fun receiptLocked(b: QueuedBlurt, state: String) {
        val receipt = JSONObject().put("type", "receipt").put("blurt_id", b.id)
            .put("state", state).put("toUserid", b.toUserid).toString()
        val sender = sessions[b.fromUserid]?.socket
        when {
            sender != null -> sender.send(receipt)
            b.fromUserid in users -> pendingReceipts.getOrPut(b.fromUserid) { mutableListOf() }.add(receipt)
        }
    }

    // ---- helpers ------------------------------------------------------------

    /** Caller holds [lock]. Online while a socket is open and a frame came within the stale window. */
    private fun onlineLocked(userid: String): Boolean {
        val s = sessions[userid] ?: return false
        return System.currentTimeMillis() - s.lastSeen <= s.staleAfterMs
    }

    /** Caller holds [lock]. Related: the same user, connected, in a channel together, or parent and child. */
    private fun relatedLocked(a: String, b: String): Boolean = a == b || setOf(a, b) in connections ||
        channels.values.any { a in it.members && b in it.members } || (a to b) in parentLinks || (b to a) in parentLinks

    /** Caller holds [lock]. A block either way. */
    private fun blockedLocked(a: String, b: String): Boolean = (a to b) in blocks || (b to a) in blocks

    /** Caller holds [lock]. Pending requests between [a] and [b], either way. */
    private fun pendingLocked(a: String, b: String): List<ConnectRequest> = requests.values.filter {
        it.status == "pending" && setOf(it.requester, it.target) == setOf(a, b)
    }

    /** Caller holds [lock]. The ConnectionRequest object of jsonToRequest, with both handles. */
    private fun requestJsonLocked(r: ConnectRequest): JSONObject = JSONObject()
        .put("id", r.id)
        .put("requester", r.requester)
        .put("target", r.target)
        .put("status", r.status)
        .put("createdAt", r.createdAt)
        .put("updatedAt", r.updatedAt)
        .put("expiresAt", r.expiresAt)
        .put("requesterHandle", users[r.requester]?.handle ?: JSONObject.NULL)
        .put("targetHandle", users[r.target]?.handle ?: JSONObject.NULL)
        .put("introducedViaGroup", r.introducedViaGroupJson?.let { JSONObject(it) } ?: JSONObject.NULL)

    private fun inviteJson(inv: InviteCode): JSONObject = JSONObject()
        .put("code", inv.code)
        .put("inviterUserid", inv.inviterUserid)
        .put("inviteeLabel", inv.inviteeLabel ?: JSONObject.NULL)
        .put("redeemedBy", inv.redeemedBy ?: JSONObject.NULL)
        .put("redeemedAt", inv.redeemedAt ?: JSONObject.NULL)
        .put("createdAt", inv.createdAt)
        .put("expiresAt", inv.expiresAt)
        .put("url", inv.url)

    /** Caller holds [lock]. Sends [frame] to [userid]'s live socket, if any. */
    private fun sendLocked(userid: String, frame: JSONObject) {
        sessions[userid]?.socket?.send(frame.toString())
    }

    private fun body(request: RecordedRequest): JSONObject = JSONObject(request.body.readUtf8().ifBlank { "{}" })

    private fun blurtFrame(b: QueuedBlurt): String = JSONObject().put("type", "blurt").put("blurt", b.toJson()).toString()

    private fun headerInt(request: RecordedRequest, name: String, default: Int, min: Int, max: Int): Int =
        request.getHeader(name)?.trim()?.toIntOrNull()?.coerceIn(min, max) ?: default

    private fun json(code: Int, body: JSONObject): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    private fun error(code: Int, message: String): MockResponse = json(code, JSONObject().put("error", message))

    /** A NAK body as ack/parseNak reads it; never retry-eligible here. */
    private fun nak(code: Int, token: String, detail: String): MockResponse = json(
        code,
        JSONObject().put("ok", false).put("error", token).put("retry_eligible", false).put("detail", detail),
    )

    /**
     * Null when [signatureB64] is a valid SHA256withRSA signature by [u]'s RSA key over the UTF-8
     * of [signed] and [timestampMs] is within [SIGNATURE_WINDOW_MS] of now; else the reason.
     */
    private fun signatureProblem(u: User, timestampMs: Long, signed: String, signatureB64: String): String? {
        if (Math.abs(System.currentTimeMillis() - timestampMs) > SIGNATURE_WINDOW_MS) return "timestamp out of window"
        val ok = runCatching {
            val der = Base64.getMimeDecoder().decode(u.publicKeyPem.replace(Regex("-----(BEGIN|END) [A-Z ]+-----"), ""))
            val v = Signature.getInstance("SHA256withRSA")
            v.initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)))
            v.update(signed.toByteArray(Charsets.UTF_8))
            v.verify(Base64.getMimeDecoder().decode(signatureB64))
        }.getOrDefault(false)
        return if (ok) null else "bad signature"
    }

    companion object {
        const val HEADER_FEATURES = "Evlarix-Features"
        const val FEATURE_ACK = "ack"
        /** The wait a queue_full NAK suggests before the retry. */
        const val QUEUE_FULL_RETRY_AFTER_MS = 5_000
        private val USERID_RE = Regex("^[a-z0-9._-]{3,30}$")
        private const val REQUEST_TTL_MS = 30L * 24 * 60 * 60 * 1000
        private const val INVITE_TTL_MS = 7L * 24 * 60 * 60 * 1000
        /** Default cap on un-acked blurts from one sender queued for one recipient. */
        const val MAX_QUEUED_PER_SENDER = 10
        /** How far a signed request's timestamp may be from the server's clock. */
        private const val SIGNATURE_WINDOW_MS = 10L * 60 * 1000
        private val MESSAGE_TYPE_RE = Regex("^[a-z][a-z-]{0,31}$")
        private const val KEX_TYPE = "tcae1-kex"
        const val NAK_MALFORMED = "malformed"
        const val NAK_AUTH_FAILED = "auth_failed"

        /** Userids are stored and routed lower-case, as the client's crypto normalises them. */
        fun norm(userid: String): String = userid.trim().lowercase(Locale.ROOT)

        /** SPKI or PKCS#8 DER as PEM with 64-character lines, the encodings JCA's KeyFactory reads. */
        fun pem(label: String, der: ByteArray): String {
            val b64 = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)
            return "-----BEGIN $label-----\n$b64\n-----END $label-----\n"
        }

        /** Folds A-Z only, as the client's Tcae1 and Kex do, whatever the locale. */
        private fun asciiLower(s: String): String = String(CharArray(s.length) { s[it].let { c -> if (c in 'A'..'Z') c + 32 else c } })

        private fun isX25519Key(b64: String): Boolean =
            runCatching { Base64.getDecoder().decode(b64).size == 32 }.getOrDefault(false)
    }
}

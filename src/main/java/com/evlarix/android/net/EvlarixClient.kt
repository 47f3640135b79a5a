/*
 * Wraps the broker's REST endpoints and its WebSocket in blocking methods. Each method builds one
 * request, runs it on a shared OkHttpClient and turns the JSON reply into a model object, a raw
 * JSONObject or an exception. Nearly every method takes the same path: build a JSON body or query
 * string, execute the call synchronously, read the body once as text, check the status, then parse
 * with org.json. Most methods turn a non-2xx status into an IllegalStateException carrying the
 * status and body text, and a few statuses (404, 409, 410, 429) get their own results. Both blurt
 * senders share one posting method that maps broker error bodies to typed exceptions, and
 * top-level helpers parse connection requests, channels, channel invites, team location replies
 * and feature strings.
 */
package com.evlarix.android.net

import com.evlarix.android.ack.AckConfig
import com.evlarix.android.ack.AckHeaderInterceptor
import com.evlarix.android.ack.parseNak
import com.evlarix.android.crypto.Hybrid
import com.evlarix.android.crypto.Kex
import com.evlarix.android.crypto.KexEnvelope
import com.evlarix.android.crypto.Tcae1
import com.evlarix.android.crypto.buildTcae1BlurtPayloadJson
import com.evlarix.android.crypto.canonicalX25519SignedString
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONArray

/**
 * Thin HTTP + WebSocket client for the Evlarix broker.
 *
 * Every outbound HTTP request goes through [AckHeaderInterceptor], which
 * adds the headers derived from [ackConfig]; the WebSocket upgrade carries
 * the same headers.
 */
class EvlarixClient(
    private val baseUrl: String,
    /** ACK header config sent with every request. */
    val ackConfig: AckConfig = AckConfig(true),
) {
    /**
     * One client is built per EvlarixClient and shared by every call here, so its connection pool,
     * timeouts and ACK interceptor apply to all requests. The 15-second ping interval keeps
     * WebSocket connections opened by connectWebSocket alive, while the connect, read and write
     * timeouts bound each HTTP call.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .addInterceptor(AckHeaderInterceptor(ackConfig))
        .build()

    /**
     * Shared media type for every JSON request body built in this class.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Creates the account and returns the identity the broker echoes back. execute() blocks the
     * calling thread until the reply arrives, so this and every other method here has to run off
     * the Android main thread.
     */
    fun register(userid: String, handle: String, dobIso: String, x25519PublicB64: String? = null): RegisteredUser {
        val body = JSONObject().put("userid", userid).put("handle", handle).put("dob", dobIso)
        // The X25519 public key is only sent when one is supplied.
        if (!x25519PublicB64.isNullOrEmpty()) body.put("x25519Public", x25519PublicB64)
        val req = Request.Builder().url("$baseUrl/api/register").post(body.toString().toRequestBody(JSON)).build()
        // use closes the response even when an exception is thrown inside the block. The body is
        // read once up front because an OkHttp response body can only be consumed once, and the
        // text is then reused for both error messages and parsing.
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            // 409 is checked before the generic success test so that a taken userid gets its own
            // message. The body has already been read, but it is not included in this message.
            if (resp.code == 409) throw IllegalStateException("userid '$userid' already taken")
            if (!resp.isSuccessful) throw IllegalStateException("register ${resp.code}: $s")
            val j = JSONObject(s)
            // A missing or JSON-null dob both become null; any other value is read as a string.
            val dob = if (j.isNull("dob")) null else j.getString("dob")
            // With a client-supplied key the response may omit the key
            // fields, so they are read with optString and default to "".
            return if (!x25519PublicB64.isNullOrEmpty()) {
                RegisteredUser(
                    j.getString("userid"),
                    j.getString("handle"),
                    j.optString("publicKey", ""),
                    j.optString("privateKey", ""),
                    dob,
                )
            } else {
                // Without a client-supplied key the reply must include both keys, and getString
                // throws JSONException if either one is missing.
                RegisteredUser(
                    j.getString("userid"),
                    j.getString("handle"),
                    j.getString("publicKey"),
                    j.getString("privateKey"),
                    dob,
                )
            }
        }
    }

    /**
     * Permanently delete this user from the broker. The request is signed
     * with the user's private key. Returns whether the broker answered with
     * a successful status.
     */
    fun deleteIdentity(userid: String, privateKeyPem: String): Boolean {
        // The same millisecond timestamp goes into the signed text and into the body, so the
        // broker can rebuild the signed string. For userid "u1" at ts 1700 the signed bytes are
        // "delete:u1:1700".
        val ts = System.currentTimeMillis()
        val sig = Hybrid.signSha256Rsa(
            "delete:$userid:$ts".toByteArray(Charsets.UTF_8),
            Hybrid.parsePrivateKey(privateKeyPem),
        )
        val body = JSONObject()
            .put("userid", userid)
            .put("timestamp", ts)
            .put("signature", sig)
            .toString()
        val req = Request.Builder().url("$baseUrl/api/users/delete").post(body.toRequestBody(JSON)).build()
        // Only the status is used. A non-2xx answer yields false rather than an exception, though
        // a transport failure in execute() still throws IOException.
        http.newCall(req).execute().use { return it.isSuccessful }
    }

    /**
     * Submit this client's X25519 public key, signed with the user's RSA
     * private key over [canonicalX25519SignedString].
     *
     * Returns [X25519KeyUploadResult.Ok] on success,
     * [X25519KeyUploadResult.AlreadySet] on 409 and
     * [X25519KeyUploadResult.Rejected] with the status and body otherwise.
     */
    fun submitX25519Key(
        userid: String,
        x25519PublicB64: String,
        privateKeyPem: String,
        timestampMs: Long = System.currentTimeMillis(),
    ): X25519KeyUploadResult {
        // timestampMs defaults to now but can be passed in. Whatever value is used is both signed
        // here and sent in the body, so the two always agree.
        val canonical = canonicalX25519SignedString(userid, timestampMs, x25519PublicB64)
        val sig = Hybrid.signSha256Rsa(
            canonical.toByteArray(Charsets.UTF_8),
            Hybrid.parsePrivateKey(privateKeyPem),
        )
        val body = JSONObject()
            .put("x25519Public", x25519PublicB64)
            .put("timestamp", timestampMs)
            .put("signature", sig)
            .toString()
        // The userid goes in the path only, while the canonical string built above also carries it
        // into the signature.
        val req = Request.Builder().url("$baseUrl/api/users/$userid/x25519-key")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            return when {
                resp.isSuccessful -> X25519KeyUploadResult.Ok
                // The 409 branch is reached only for non-2xx codes, and the body is read only in
                // the Rejected branch.
                resp.code == 409 -> X25519KeyUploadResult.AlreadySet
                else -> X25519KeyUploadResult.Rejected(resp.code, resp.body?.string().orEmpty())
            }
        }
    }

    /**
     * Look up another registered user by id, including their feature set.
     * Returns `null` when the broker answers 404. The optional
     * [requesterUserid] is sent as the `requester` query parameter.
     */
    fun lookup(userid: String, requesterUserid: String? = null): UserInfo? {
        // The userid is placed in the path before HttpUrl parsing. The requester is added as a
        // query parameter only when it is non-null.
        val url = "$baseUrl/api/users/$userid".toHttpUrl().newBuilder()
        if (requesterUserid != null) url.addQueryParameter("requester", requesterUserid)
        val req = Request.Builder().url(url.build()).build()
        http.newCall(req).execute().use { resp ->
            if (resp.code == 404) return null
            // A 404 has already returned null before this read, so only other statuses have their
            // body consumed.
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("lookup ${resp.code}: $s")
            val j = JSONObject(s)
            // An absent publicKey and a JSON-null one both map to null.
            val pk = if (j.has("publicKey") && !j.isNull("publicKey")) j.getString("publicKey") else null
            // Features arrive as one whitespace-separated string. For example, "a b" becomes
            // {"a","b"}, and a missing or null value becomes an empty set.
            val features = parseFeatureTokens(if (j.has("features") && !j.isNull("features")) j.getString("features") else null)
            // Null when the response carries no X25519 public key.
            val x25519Public = if (j.has("x25519Public") && !j.isNull("x25519Public")) {
                j.getString("x25519Public")
            } else null
            // userid, handle and online must be present; getString and getBoolean throw
            // JSONException otherwise.
            return UserInfo(
                j.getString("userid"),
                j.getString("handle"),
                pk,
                j.getBoolean("online"),
                features,
                x25519Public,
            )
        }
    }

    /**
     * Fetch the current ad creative for this session. Returns null when the
     * broker's `ad` field is null.
     *
     * lat/lon are only sent when both are provided.
     */
    fun fetchCurrentAd(
        userId: String?,
        adConsent: String,
        lat: Double?,
        lon: Double?,
    ): RawAdCreative? {
        val url = "$baseUrl/api/ads/current".toHttpUrl().newBuilder()
        // A null or blank userId leaves the parameter out, while adConsent is always sent as
        // given.
        if (!userId.isNullOrBlank()) url.addQueryParameter("userid", userId)
        url.addQueryParameter("ad_consent", adConsent)
        // Coordinates are sent only as a pair: lat=51.5 with lon=null sends neither value.
        if (lat != null && lon != null) {
            url.addQueryParameter("lat", lat.toString())
            url.addQueryParameter("lon", lon.toString())
        }
        val req = Request.Builder().url(url.build()).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("ad-current ${resp.code}: $s")
            val j = JSONObject(s)
            // isNull is true both when "ad" is missing and when it is JSON null, so either case
            // yields no creative.
            if (j.isNull("ad")) return null
            val ad = j.getJSONObject("ad")
            // id, brandLine and tagline are required. imageUrl, advertiserLabel and
            // legacyActionJson become null when absent or null, and hotspotsJson falls back to the
            // text "[]" when absent.
            return RawAdCreative(
                id = ad.getString("id"),
                brandLine = ad.getString("brandLine"),
                tagline = ad.getString("tagline"),
                imageUrl = if (ad.has("imageUrl") && !ad.isNull("imageUrl")) ad.getString("imageUrl") else null,
                advertiserLabel = if (ad.has("advertiserLabel") && !ad.isNull("advertiserLabel")) ad.getString("advertiserLabel") else null,
                hotspotsJson = ad.optString("hotspotsJson", "[]"),
                legacyActionJson = if (ad.has("legacyActionJson") && !ad.isNull("legacyActionJson")) ad.getString("legacyActionJson") else null,
            )
        }
    }

    /** Record an impression. The response status is ignored. */
    fun postAdImpression(adId: String, userid: String?, lat: Double? = null, lon: Double? = null) {
        // lat and lon are written as JSON numbers and only as a pair; a null userid is left out of
        // the body.
        val body = JSONObject().apply {
            put("ad_id", adId)
            if (userid != null) put("userid", userid)
            if (lat != null && lon != null) {
                put("lat", lat)
                put("lon", lon)
            }
        }
        val req = Request.Builder().url("$baseUrl/api/ads/impression")
            .post(body.toString().toRequestBody(JSON)).build()
        // close() discards the response unread, so a non-2xx status goes unreported. Only
        // transport failures surface, as IOException from execute().
        http.newCall(req).execute().close()
    }

    /** Record a click with the tapped hotspot's label. The response status is ignored. */
    fun postAdClick(adId: String, userid: String?, hotspotLabel: String?, lat: Double? = null, lon: Double? = null) {
        // Same body shape as postAdImpression, plus hotspot_label when it is non-null.
        val body = JSONObject().apply {
            put("ad_id", adId)
            if (userid != null) put("userid", userid)
            if (hotspotLabel != null) put("hotspot_label", hotspotLabel)
            if (lat != null && lon != null) {
                put("lat", lat)
                put("lon", lon)
            }
        }
        val req = Request.Builder().url("$baseUrl/api/ads/click")
            .post(body.toString().toRequestBody(JSON)).build()
        // As with impressions, the status is dropped and only execute() failures propagate to the
        // caller.
        http.newCall(req).execute().close()
    }

    /** Raw creative as returned by `fetchCurrentAd`; `hotspotsJson` and
     *  `legacyActionJson` are left as unparsed JSON text. */
    data class RawAdCreative(
        val id: String,
        val brandLine: String,
        val tagline: String,
        val imageUrl: String?,
        val advertiserLabel: String?,
        val hotspotsJson: String,
        val legacyActionJson: String?,
    )

    /** Number of blurts the broker reports as queued for [userid]. */
    fun getQueuedCount(userid: String): Int {
        val req = Request.Builder().url("$baseUrl/api/users/$userid/queued-count").build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("queued-count ${resp.code}: $s")
            // A reply without a count field reads as 0 rather than failing, but a non-JSON body
            // still throws JSONException.
            return JSONObject(s).optInt("count", 0)
        }
    }

    /** List the broker's user directory as seen by [requesterUserid]. */
    fun directory(requesterUserid: String): List<DirectoryEntry> {
        val url = "$baseUrl/api/users".toHttpUrl().newBuilder()
            .addQueryParameter("requester", requesterUserid)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("directory ${resp.code}: $s")
            // The "users" array is required, and an empty array gives an empty list.
            val arr = JSONObject(s).getJSONArray("users")
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing or null features on an entry become an empty set. userid, handle and
                // online are required on each entry.
                val features = parseFeatureTokens(if (o.has("features") && !o.isNull("features")) o.getString("features") else null)
                DirectoryEntry(
                    userid = o.getString("userid"),
                    handle = o.getString("handle"),
                    online = o.getBoolean("online"),
                    features = features,
                )
            }
        }
    }

    /** Propose a connection. */
    fun requestConnection(
        requesterUserid: String,
        targetUserid: String,
        introducedViaGroup: IntroducedViaGroup? = null,
    ): JSONObject {
        // introducedViaGroup is nested as an object with id and name only when it is given. The
        // reply comes back as the raw JSONObject, unparsed.
        val body = JSONObject()
            .put("requesterUserid", requesterUserid)
            .put("targetUserid", targetUserid)
        if (introducedViaGroup != null) {
            body.put(
                "introducedViaGroup",
                JSONObject()
                    .put("id", introducedViaGroup.id)
                    .put("name", introducedViaGroup.name),
            )
        }
        val req = Request.Builder().url("$baseUrl/api/connect-requests")
            .post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("connect-request ${resp.code}: $s")
            return JSONObject(s)
        }
    }

    /**
     * direction is sent verbatim. listParentApprovalRequests uses this same endpoint with
     * "parent_approvals", and each element of the "requests" array goes through jsonToRequest.
     */
    fun listConnectRequests(userid: String, direction: String = "incoming"): List<ConnectionRequest> {
        val url = "$baseUrl/api/connect-requests".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userid)
            .addQueryParameter("direction", direction)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("list-requests ${resp.code}: $s")
            val arr = JSONObject(s).getJSONArray("requests")
            // Each element must be an object holding the fields that jsonToRequest requires,
            // otherwise JSONException is thrown.
            return (0 until arr.length()).map { jsonToRequest(arr.getJSONObject(it)) }
        }
    }

    /**
     * Approve and reject both go through resolveConnection. Approving returns the parsed request,
     * or the placeholder when the reply has none.
     */
    fun approveConnection(requestId: String, actorUserid: String): ConnectionRequest =
        resolveConnection(requestId, actorUserid, approve = true)

    /**
     * The result is discarded, but a non-2xx status still throws IllegalStateException.
     */
    fun rejectConnection(requestId: String, actorUserid: String) {
        resolveConnection(requestId, actorUserid, approve = false)
    }

    /** Requester cancels a pending outgoing connection request. */
    fun cancelConnection(requestId: String, actorUserid: String) {
        // The actor id is the only body field. On success nothing is returned, and the reply body
        // is used only for the error message.
        val body = JSONObject().put("actorUserid", actorUserid).toString()
        val req = Request.Builder().url("$baseUrl/api/connect-requests/$requestId/cancel")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("cancel ${resp.code}: $s")
        }
    }

    /** Create a channel on the broker. */
    fun createChannel(ownerUserid: String, name: String, visibility: String = "private"): WireChannel {
        // visibility defaults to "private". The reply must wrap the channel under "channel", which
        // jsonToChannel then parses.
        val body = JSONObject()
            .put("ownerUserid", ownerUserid)
            .put("name", name)
            .put("visibility", visibility)
            .toString()
        val req = Request.Builder().url("$baseUrl/api/channels")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("create-channel ${resp.code}: $s")
            return jsonToChannel(JSONObject(s).getJSONObject("channel"))
        }
    }

    fun listChannels(userid: String): List<WireChannel> {
        // Each element of the required "channels" array is parsed by jsonToChannel.
        val url = "$baseUrl/api/channels".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userid)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("list-channels ${resp.code}: $s")
            val arr = JSONObject(s).getJSONArray("channels")
            return (0 until arr.length()).map { jsonToChannel(arr.getJSONObject(it)) }
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun getChannel(channelId: String, userid: String): Pair<WireChannel, List<WireChannelMember>> {
        val url = "$baseUrl/api/channels/$channelId".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userid)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("get-channel ${resp.code}: $s")
            val j = JSONObject(s)
            val channel = jsonToChannel(j.getJSONObject("channel"))
            // "members" is optional and a missing array gives an empty list. Each member needs
            // userid and role, and joinedAt defaults to 0.
            val mArr = j.optJSONArray("members")
            val members = mArr?.let { ma ->
                (0 until ma.length()).map { i ->
                    val mo = ma.getJSONObject(i)
                    WireChannelMember(
                        userid = mo.getString("userid"),
                        role = mo.getString("role"),
                        joinedAt = mo.optLong("joinedAt", 0),
                    )
                }
            } ?: emptyList()
            return channel to members
        }
    }

    /**
     * Returns the raw reply object, unparsed, as requestConnection does.
     */
    fun inviteToChannel(channelId: String, inviterUserid: String, inviteeUserid: String): JSONObject {
        val body = JSONObject()
            .put("channelId", channelId)
            .put("inviterUserid", inviterUserid)
            .put("inviteeUserid", inviteeUserid)
            .toString()
        val req = Request.Builder().url("$baseUrl/api/channels/invites")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("channel-invite ${resp.code}: $s")
            return JSONObject(s)
        }
    }

    /**
     * The "invites" array is required, and each element is parsed by jsonToChannelInvite.
     */
    fun listChannelInvites(userid: String): List<WireChannelInvite> {
        val url = "$baseUrl/api/channels/invites".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userid)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("list-channel-invites ${resp.code}: $s")
            val arr = JSONObject(s).getJSONArray("invites")
            return (0 until arr.length()).map { jsonToChannelInvite(arr.getJSONObject(it)) }
        }
    }

    /**
     * action is inserted into both the path and the error prefix. Action "accept" posts to
     * /api/channels/invites/<id>/accept, and a 403 reads "accept-invite 403: " followed by the
     * body.
     */
    fun resolveChannelInvite(inviteId: String, actorUserid: String, action: String) {
        val body = JSONObject().put("actorUserid", actorUserid).toString()
        val req = Request.Builder().url("$baseUrl/api/channels/invites/$inviteId/$action")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("$action-invite ${resp.code}: $s")
        }
    }

    /**
     * The channel id goes in the path, and the actor and target ids go in the body.
     */
    fun removeChannelMember(channelId: String, actorUserid: String, targetUserid: String) {
        val body = JSONObject()
            .put("actorUserid", actorUserid)
            .put("targetUserid", targetUserid)
            .toString()
        val req = Request.Builder().url("$baseUrl/api/channels/$channelId/members/remove")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("remove-member ${resp.code}: $s")
        }
    }

    /** Opt in/out of sharing your current location with this team. */
    @Throws(IOException::class, JSONException::class)
    fun setTeamLocationSharing(teamId: String, userid: String, enabled: Boolean) {
        // enabled is sent as a JSON boolean; nothing is returned on success.
        val body = JSONObject()
            .put("userid", userid).put("enabled", enabled).toString()
        val req = Request.Builder().url("$baseUrl/api/teams/$teamId/location-sharing")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("team-location-sharing ${resp.code}: $s")
        }
    }

    /** List the recipient set for this team's location sharing. */
    @Throws(IOException::class, JSONException::class)
    fun getTeamLocationRecipients(teamId: String, userid: String): TeamLocationRecipients {
        // Parsing is handed to parseTeamLocationRecipients, so its defaults apply here.
        val url = "$baseUrl/api/teams/$teamId/location-recipients".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userid)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("team-location-recipients ${resp.code}: $s")
            return parseTeamLocationRecipients(s)
        }
    }

    /** List members of a team who share their location. */
    @Throws(IOException::class, JSONException::class)
    fun getTeamLocationSharers(teamId: String, userid: String): TeamLocationSharers {
        // Parsing is handed to parseTeamLocationSharers, so its defaults for policy and roles
        // apply here.
        val url = "$baseUrl/api/teams/$teamId/location-sharers".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userid)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("team-location-sharers ${resp.code}: $s")
            return parseTeamLocationSharers(s)
        }
    }

    /** Set whether this user consents to played receipts. */
    @Throws(IOException::class, JSONException::class)
    fun setPlayedReceiptsConsent(userid: String, consent: Boolean) {
        // consent is sent as a JSON boolean, and only a non-2xx status produces an error.
        val body = JSONObject()
            .put("userid", userid)
            .put("consent", consent)
            .toString()
        val req = Request.Builder().url("$baseUrl/api/played-receipts-consent")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("played-consent ${resp.code}: $s")
        }
    }

    /**
     * approve picks both the path segment and the error prefix. For example, approve=false posts
     * to /api/connect-requests/<id>/reject and reports failures as "reject <code>: <body>".
     */
    private fun resolveConnection(requestId: String, actorUserid: String, approve: Boolean): ConnectionRequest {
        val verb = if (approve) "approve" else "reject"
        val body = JSONObject().put("actorUserid", actorUserid).toString()
        val req = Request.Builder().url("$baseUrl/api/connect-requests/$requestId/$verb")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("$verb ${resp.code}: $s")
            // When the broker omits "request", a placeholder is returned. It has an empty
            // requester, the actor as target, createdAt and expiresAt of 0, and updatedAt
            // taken from the local clock.
            val j = JSONObject(s).optJSONObject("request") ?: return ConnectionRequest(
                id = requestId, requester = "", target = actorUserid,
                status = if (approve) "approved" else "rejected",
                createdAt = 0L, updatedAt = System.currentTimeMillis(), expiresAt = 0L,
            )
            return jsonToRequest(j)
        }
    }

    // ---- invites ------------------------------------------------------------

    @Throws(JSONException::class)
    private fun jsonToInvite(j: JSONObject): Invite =
        Invite(
            code = j.getString("code"),
            inviterUserid = j.getString("inviterUserid"),
            inviteeLabel = if (j.has("inviteeLabel") && !j.isNull("inviteeLabel")) j.getString("inviteeLabel") else null,
            redeemedBy = if (j.has("redeemedBy") && !j.isNull("redeemedBy")) j.getString("redeemedBy") else null,
            redeemedAt = if (j.has("redeemedAt") && !j.isNull("redeemedAt")) j.getLong("redeemedAt") else null,
            createdAt = j.getLong("createdAt"),
            expiresAt = j.getLong("expiresAt"),
            url = j.getString("url"),
        )

    fun createInvite(inviterUserid: String, inviteeLabel: String? = null): Invite {
        val body = JSONObject().put("inviterUserid", inviterUserid)
        // Blank labels such as "  " are treated like null and left out of the body.
        if (!inviteeLabel.isNullOrBlank()) body.put("inviteeLabel", inviteeLabel)
        val req = Request.Builder().url("$baseUrl/api/invites")
            .post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("create-invite ${resp.code}: $s")
            // The reply's "invite" object needs code, inviterUserid, createdAt, expiresAt and url.
            // The label and redemption fields may be absent or null and then become null.
            return jsonToInvite(JSONObject(s).getJSONObject("invite"))
        }
    }

    /**
     * 404 and 410 both return null before the body is read. Other non-2xx codes throw, and
     * inviterHandle is null when absent or JSON null.
     */
    @Throws(IOException::class, JSONException::class)
    fun lookupInvite(code: String): InviteLookup? {
        val req = Request.Builder().url("$baseUrl/api/invites/$code").build()
        http.newCall(req).execute().use { resp ->
            if (resp.code == 404 || resp.code == 410) return null
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("invite-lookup ${resp.code}: $s")
            val j = JSONObject(s)
            return InviteLookup(
                invite = jsonToInvite(j.getJSONObject("invite")),
                inviterHandle = if (j.has("inviterHandle") && !j.isNull("inviterHandle")) j.getString("inviterHandle") else null,
            )
        }
    }

    /** Returns Pair(inviterUserid, inviterHandle). */
    fun redeemInvite(code: String, redeemerUserid: String): Pair<String, String?> {
        // inviterUserid is required in the reply; inviterHandle becomes null when absent or JSON
        // null.
        val body = JSONObject().put("redeemerUserid", redeemerUserid).toString()
        val req = Request.Builder().url("$baseUrl/api/invites/$code/redeem")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("redeem-invite ${resp.code}: $s")
            val j = JSONObject(s)
            return j.getString("inviterUserid") to
                (if (j.has("inviterHandle") && !j.isNull("inviterHandle")) j.getString("inviterHandle") else null)
        }
    }

    // ---- parental links -----------------------------------------------------

    fun addParentalLink(childUserid: String, parentUserid: String) {
        // The body carries both ids, and removeParentalLink sends the same body to the same path
        // with DELETE.
        val body = JSONObject().put("childUserid", childUserid).put("parentUserid", parentUserid).toString()
        val req = Request.Builder().url("$baseUrl/api/parental-links")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("add-parental-link ${resp.code}: $s")
        }
    }

    fun removeParentalLink(childUserid: String, parentUserid: String) {
        val body = JSONObject().put("childUserid", childUserid).put("parentUserid", parentUserid).toString()
        // OkHttp's delete(body) sends the JSON body with the DELETE request.
        val req = Request.Builder().url("$baseUrl/api/parental-links")
            .delete(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("remove-parental-link ${resp.code}: $s")
        }
    }

    /**
     * connectedAt is 0 when the broker omits it, and handle may be null.
     */
    data class ChildContactEntry(
        val userid: String,
        val handle: String?,
        val connectedAt: Long,
    )

    /**
     * The pending parent approvals are full ConnectionRequest objects parsed by jsonToRequest.
     */
    data class ChildContactView(
        val contacts: List<ChildContactEntry>,
        val pendingParent: List<ConnectionRequest>,
    )

    /** Returns (contacts, pendingParentApprovals). */
    fun listChildContacts(childUserid: String, requesterUserid: String): ChildContactView {
        /**
         * The child id goes in the path and the requester in the query. Both the "contacts" and
         * "pendingParent" arrays must be present in the reply.
         */
        val url = "$baseUrl/api/users/$childUserid/contacts".toHttpUrl().newBuilder()
            .addQueryParameter("requester", requesterUserid)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("child-contacts ${resp.code}: $s")
            val j = JSONObject(s)
            val cArr = j.getJSONArray("contacts")
            // For each contact, userid is required, handle becomes null when absent or null, and
            // connectedAt defaults to 0.
            val contacts = (0 until cArr.length()).map { i ->
                val o = cArr.getJSONObject(i)
                ChildContactEntry(
                    userid = o.getString("userid"),
                    handle = if (o.has("handle") && !o.isNull("handle")) o.getString("handle") else null,
                    connectedAt = o.optLong("connectedAt", 0),
                )
            }
            val pArr = j.getJSONArray("pendingParent")
            // Each pending entry follows jsonToRequest's rules for required fields and defaults.
            val pending = (0 until pArr.length()).map { jsonToRequest(pArr.getJSONObject(it)) }
            return ChildContactView(contacts, pending)
        }
    }

    /**
     * direction defaults to "parents" and is sent to the broker verbatim.
     */
    fun listParentalLinks(userid: String, direction: String = "parents"): List<ParentalLinkEntry> {
        val url = "$baseUrl/api/parental-links".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userid)
            .addQueryParameter("direction", direction)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("list-parental-links ${resp.code}: $s")
            val j = JSONObject(s)
            // The array key follows the direction: "children" reads "children", and any other
            // value reads "parents". For example, direction "foo" is sent as-is, but the "parents"
            // array is read.
            val key = if (direction == "children") "children" else "parents"
            val arr = j.getJSONArray(key)
            return (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                ParentalLinkEntry(
                    userid = o.getString("userid"),
                    handle = if (o.has("handle") && !o.isNull("handle")) o.getString("handle") else null,
                )
            }
        }
    }

    /**
     * Same endpoint as listConnectRequests, with the direction fixed to "parent_approvals".
     */
    fun listParentApprovalRequests(parentUserid: String): List<ConnectionRequest> {
        val url = "$baseUrl/api/connect-requests".toHttpUrl().newBuilder()
            .addQueryParameter("userid", parentUserid)
            .addQueryParameter("direction", "parent_approvals")
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("list-parent-approvals ${resp.code}: $s")
            val arr = JSONObject(s).getJSONArray("requests")
            return (0 until arr.length()).map { jsonToRequest(arr.getJSONObject(it)) }
        }
    }

    /**
     * !! turns a reply without a "request" object into a NullPointerException, whereas
     * resolveConnection returns a placeholder in that case.
     */
    fun parentApproveConnection(requestId: String, parentUserid: String): ConnectionRequest =
        parentDecide(requestId, parentUserid, approve = true)!!

    /**
     * The possibly null result is ignored; only a non-2xx status throws.
     */
    fun parentRejectConnection(requestId: String, parentUserid: String) {
        parentDecide(requestId, parentUserid, approve = false)
    }

    /**
     * Returns null when the reply has no "request" object. The verb, "parent-approve" or
     * "parent-reject", is used in both the path and the error text.
     */
    private fun parentDecide(requestId: String, actorUserid: String, approve: Boolean): ConnectionRequest? {
        val verb = if (approve) "parent-approve" else "parent-reject"
        val body = JSONObject().put("actorUserid", actorUserid).toString()
        val req = Request.Builder().url("$baseUrl/api/connect-requests/$requestId/$verb")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("$verb ${resp.code}: $s")
            val plain = JSONObject(s).optJSONObject("request") ?: return null
            return jsonToRequest(plain)
        }
    }

    // ---- per-user block list ------------------------------------------------

    fun addBlock(blockerUserid: String, blockedUserid: String) {
        // The blocker and blocked ids go in the body, and removeBlock sends the same body with
        // DELETE.
        val body = JSONObject().put("blockerUserid", blockerUserid).put("blockedUserid", blockedUserid).toString()
        val req = Request.Builder().url("$baseUrl/api/blocks")
            .post(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("add-block ${resp.code}: $s")
        }
    }

    fun removeBlock(blockerUserid: String, blockedUserid: String) {
        val body = JSONObject().put("blockerUserid", blockerUserid).put("blockedUserid", blockedUserid).toString()
        val req = Request.Builder().url("$baseUrl/api/blocks")
            .delete(body.toRequestBody(JSON)).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("remove-block ${resp.code}: $s")
        }
    }

    /**
     * The required "blocked" array holds plain userid strings, read with getString.
     */
    fun listBlocks(userid: String): List<String> {
        val url = "$baseUrl/api/blocks".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userid)
            .build()
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException("list-blocks ${resp.code}: $s")
            val arr = JSONObject(s).getJSONArray("blocked")
            return (0 until arr.length()).map { arr.getString(it) }
        }
    }

    /**
     * POST a TCAE1 envelope to the broker. Returns the blurt id.
     *
     * Throws [BlurtNakException] when the broker returns a NAK,
     * [RecipientGoneException] on a 404 "recipient not found",
     * [RecipientQueueFullException] on a 429 "queue_full", and
     * `IllegalStateException` for other failures.
     */
    @Throws(
        BlurtNakException::class,
        RecipientGoneException::class,
        RecipientQueueFullException::class,
        IOException::class,
        JSONException::class,
    )
    /**
     * The body text comes from buildTcae1BlurtPayloadJson and is posted through postBlurtBody, so
     * the same error mapping applies as for KEX sends. messageType defaults to "voice", the same
     * text as MESSAGE_TYPE_VOICE.
     */
    fun sendTcae1Blurt(
        fromUserid: String,
        toUserid: String,
        envelope: Tcae1.Envelope,
        sentAtMs: Long,
        senderFeatures: String = SENDER_FEATURES_HV_ACK,
        messageType: String = "voice",
    ): String {
        // Reserved message types are rejected here; KEX blurts go through
        // sendKexBlurt.
        Kex.requireNotReservedMessageType(messageType)
        val body = buildTcae1BlurtPayloadJson(
            fromUserid, toUserid, envelope, sentAtMs, senderFeatures, messageType,
        )
        // toUserid is passed along only to label the typed exceptions.
        return postBlurtBody(body, toUserid)
    }

    /**
     * Send a KEX envelope with `messageType="tcae1-kex"`. The envelope map is
     * written into the body as-is, skipping null values.
     */
    fun sendKexBlurt(
        fromUserid: String,
        toUserid: String,
        envelope: KexEnvelope,
        sentAtMs: Long,
        senderFeatures: String = SENDER_FEATURES_HV_ACK,
    ): String {
        val envelopeJson = JSONObject().apply {
            envelope.toMap().forEach { (k, v) -> if (v != null) put(k, v) }
        }
        // messageType is fixed to "tcae1-kex" here, and the envelope is nested as a JSON object.
        // No reserved-type check runs on this path.
        val body = JSONObject()
            .put("fromUserid", fromUserid)
            .put("toUserid", toUserid)
            .put("envelope", envelopeJson)
            .put("sentAt", sentAtMs)
            .put("senderFeatures", senderFeatures)
            .put("messageType", "tcae1-kex")
            .toString()
        return postBlurtBody(body, toUserid)
    }

    @Throws(
        BlurtNakException::class,
        RecipientGoneException::class,
        RecipientQueueFullException::class,
        IOException::class,
        JSONException::class,
    )
    /**
     * Checks run in a fixed order: a NAK first for any non-2xx, then a 404 recipient-not-found,
     * then a 429 queue_full, and finally the generic failure. A 404 whose body parseNak accepts
     * therefore raises BlurtNakException, not RecipientGoneException.
     */
    private fun postBlurtBody(bodyJson: String, toUserid: String): String {
        val req = Request.Builder().url("$baseUrl/api/blurts")
            .post(bodyJson.toRequestBody(JSON))
            .build()
        http.newCall(req).execute().use { resp ->
            val s = resp.body?.string().orEmpty()
            // A NAK in an error response gets its own exception type.
            if (!resp.isSuccessful) {
                val nak = parseNak(s)
                if (nak != null) throw BlurtNakException(toUserid, nak)
            }
            if (resp.code == 404) {
                // Only the broker's "recipient not found" error is treated
                // as the recipient being gone.
                val msg = runCatching { JSONObject(s).optString("error", "") }.getOrNull().orEmpty()
                // A non-JSON body makes runCatching give null, so msg is empty and the 404 falls
                // through to the generic IllegalStateException, reading "send 404: " followed by
                // the body.
                if (msg == "recipient not found") throw RecipientGoneException(toUserid)
            }
            // 429 {"error":"queue_full","queued":n}: the recipient's pending
            // queue is full.
            if (resp.code == 429) {
                val j = runCatching { JSONObject(s) }.getOrNull()
                val err = j?.optString("error", "").orEmpty()
                if (err == "queue_full") {
                    // queued falls back to 10 when the field is absent. {"error":"queue_full"}
                    // throws with queued=10, and {"error":"queue_full","queued":3} throws with 3.
                    val queued = j?.optInt("queued", 10) ?: 10
                    throw RecipientQueueFullException(toUserid, queued)
                }
            }
            // Any other non-2xx ends here, including a 404 or 429 with a different error text.
            if (!resp.isSuccessful) throw IllegalStateException("send ${resp.code}: $s")
            // A 2xx reply must carry blurtId, otherwise getString throws JSONException.
            return JSONObject(s).getString("blurtId")
        }
    }

    /**
     * Open the broker WebSocket for [userid]. [onWsOpen] receives the socket
     * once it opens; [onReceipt] is called for `receipt` frames carrying a
     * delivery receipt.
     */
    fun connectWebSocket(
        userid: String,
        onIncoming: (IncomingBlurt) -> Unit,
        onEvent: (String) -> Unit,
        onConnectionEvent: (ConnectionEvent) -> Unit = {},
        onWsOpen: (WebSocket) -> Unit = {},
        onReceipt: (blurtId: String, state: String, toUserid: String) -> Unit = { _, _, _ -> },
    ): WebSocket {
        val wsUrl = baseUrl.replaceFirst(Regex("^http"), "ws") + "/ws?userid=$userid"
        val reqBuilder = Request.Builder().url(wsUrl)
        // Same ACK headers on the WS upgrade.
        ackConfig.toHeaders().forEach { (k, v) -> reqBuilder.header(k, v) }
        val req = reqBuilder.build()
        // The listener receives every callback plus this client. newWebSocket returns at once and
        // connects in the background, so the returned socket may not be open yet.
        val listener = ConnectWebSocketListener(onEvent, onWsOpen, onIncoming, this, onConnectionEvent, onReceipt)
        return http.newWebSocket(req, listener)
    }
}

const val SENDER_FEATURES_HV = "hv v0.5.27"

/**
 * Default senderFeatures for both sendTcae1Blurt and sendKexBlurt.
 */
const val SENDER_FEATURES_HV_ACK = "hv v0.6.2 ack"

const val MESSAGE_TYPE_LOCATION = "location"

/**
 * Same text as sendTcae1Blurt's default messageType.
 */
const val MESSAGE_TYPE_VOICE = "voice"

/** Splits a whitespace-separated feature string into its non-empty tokens. */
fun parseFeatureTokens(raw: String?): Set<String> {
    // Null, empty or all-whitespace input yields an empty set. Otherwise "  a  b a " trims to "a
    // b a", splits on runs of whitespace into [a, b, a], and collapses to {a, b}.
    if (raw.isNullOrBlank()) return emptySet()
    return raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.toSet()
}

/**
 * id, requester, target and status are required. The three timestamps default to 0, and both
 * handles become null when absent or JSON null.
 */
internal fun jsonToRequest(j: JSONObject): ConnectionRequest = ConnectionRequest(
    id = j.getString("id"),
    requester = j.getString("requester"),
    target = j.getString("target"),
    status = j.getString("status"),
    createdAt = j.optLong("createdAt", 0L),
    updatedAt = j.optLong("updatedAt", 0L),
    expiresAt = j.optLong("expiresAt", 0L),
    requesterHandle = if (j.has("requesterHandle") && !j.isNull("requesterHandle"))
        j.getString("requesterHandle") else null,
    targetHandle = if (j.has("targetHandle") && !j.isNull("targetHandle"))
        j.getString("targetHandle") else null,
    introducedViaGroup = if (j.has("introducedViaGroup")
        && !j.isNull("introducedViaGroup")
    ) {
        // optJSONObject returns null when the value is not an object, so a string in this field
        // gives no group. The group's id and name default to "" when absent.
        j.optJSONObject("introducedViaGroup")?.let {
            IntroducedViaGroup(
                id = it.optString("id", ""),
                name = it.optString("name", "")
            )
        }
    } else null
)

/**
 * Only id is required. A missing name or owner becomes "", visibility becomes "private", createdAt
 * becomes 0, and an absent or null myRole becomes null.
 */
internal fun jsonToChannel(j: JSONObject): WireChannel = WireChannel(
    id = j.getString("id"),
    name = j.optString("name", ""),
    ownerUserid = j.optString("ownerUserid", ""),
    visibility = j.optString("visibility", "private"),
    createdAt = j.optLong("createdAt", 0L),
    myRole = if (j.has("myRole") && !j.isNull("myRole")) j.getString("myRole") else null,
)

/**
 * id and channelId are required. inviter and invitee default to "" and status to "pending" when
 * absent, and the optional name, visibility and handle fields become null.
 */
internal fun jsonToChannelInvite(j: JSONObject): WireChannelInvite = WireChannelInvite(
    id = j.getString("id"),
    channelId = j.getString("channelId"),
    channelName = if (j.has("channelName") && !j.isNull("channelName"))
        j.getString("channelName") else null,
    channelVisibility = if (j.has("channelVisibility") && !j.isNull("channelVisibility"))
        j.getString("channelVisibility") else null,
    inviter = j.optString("inviter", ""),
    inviterHandle = if (j.has("inviterHandle") && !j.isNull("inviterHandle"))
        j.getString("inviterHandle") else null,
    invitee = j.optString("invitee", ""),
    status = j.optString("status", "pending"),
)

/**
 * Throws JSONException if body is not a JSON object. A missing recipients array gives an empty
 * list, sharing defaults to false and policy to "admins".
 */
fun parseTeamLocationRecipients(body: String): TeamLocationRecipients {
    val j = JSONObject(body)
    val arr: JSONArray? = j.optJSONArray("recipients")
    val recipients = if (arr == null) emptyList() else {
        (0 until arr.length()).map { arr.getString(it) }
    }
    return TeamLocationRecipients(
        sharing = j.optBoolean("sharing", false),
        policy = j.optString("policy", "admins"),
        recipients = recipients,
    )
}

/**
 * Each sharer needs a userid, and its role defaults to "member". At the top level, policy defaults
 * to "admins", myRole to "member", and a missing sharers array gives an empty list.
 */
fun parseTeamLocationSharers(body: String): TeamLocationSharers {
    val j = JSONObject(body)
    val arr: JSONArray? = j.optJSONArray("sharers")
    val sharers = if (arr == null) emptyList() else {
        (0 until arr.length()).map { idx ->
            val o = arr.getJSONObject(idx)
            TeamLocationSharer(
                userid = o.getString("userid"),
                role = o.optString("role", "member"),
            )
        }
    }
    return TeamLocationSharers(
        policy = j.optString("policy", "admins"),
        myRole = j.optString("myRole", "member"),
        sharers = sharers,
    )
}

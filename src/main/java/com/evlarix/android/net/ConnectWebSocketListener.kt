/*
 * Turns text frames from an OkHttp WebSocket into app callbacks. onMessage parses each frame as
 * JSON, reads its "type", and offers it first to handleConnectionType and then to
 * handleStatusType; each returns true once it has matched the type, and a frame neither matches is
 * echoed raw through onEvent. Any throwable from parsing or from a handler is handed back up and
 * reported as a "ws parse fail" event instead of reaching OkHttp. Blurt frames become
 * IncomingBlurt values and are acknowledged on the same socket when client.ackConfig.enabled is
 * set. The lifecycle overrides only report text events, except onOpen, which also passes the
 * socket to onWsOpen.
 */
package com.evlarix.android.net

import com.evlarix.android.crypto.Envelope
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Holds no state of its own; every result leaves through the constructor callbacks, and the socket
 * passed to each override is the only channel used for replies.
 */
class ConnectWebSocketListener(
    private val onEvent: (String) -> Unit,
    private val onWsOpen: (WebSocket) -> Unit,
    private val onIncoming: (IncomingBlurt) -> Unit,
    private val client: EvlarixClient,
    private val onConnectionEvent: (ConnectionEvent) -> Unit,
    private val onReceipt: (blurtId: String, state: String, toUserid: String) -> Unit,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        onEvent("ws open")
        // An exception from onWsOpen is swallowed here, but onEvent above is not wrapped, so a
        // throwing onEvent still escapes to OkHttp.
        runCatching { onWsOpen(webSocket) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // A null result means the frame was handled. A non-null throwable drops the frame and
        // reports its message; for example, the text "{" fails in the JSONObject constructor.
        val t = handleMessage(webSocket, text) ?: return
        onEvent("ws parse fail: " + t.message)
    }

    /** Dispatch a single server->client frame. Returns the failure to report, or null. */
    private fun handleMessage(webSocket: WebSocket, text: String): Throwable? {
        val j: JSONObject
        val type: String
        try {
            j = JSONObject(text)
            // optString gives "" when "type" is missing, which matches no case in either handler,
            // so such a frame falls through to the raw echo.
            type = j.optString("type")
        } catch (t: Throwable) {
            return t
        }
        try {
            // The two handlers match disjoint sets of type strings, so a frame is handled by at
            // most one of them; their order only decides which is tried first.
            if (handleConnectionType(webSocket, j, type)) return null
        } catch (t: Throwable) {
            return t
        }
        try {
            if (handleStatusType(webSocket, j, type)) return null
        } catch (t: Throwable) {
            return t
        }
        // An exception thrown by onEvent during the echo is returned too, so onMessage calls
        // onEvent a second time with the parse-fail text.
        return echoMessage(text)
    }

    /** The default case: just echo the raw frame. */
    private fun echoMessage(text: String): Throwable? = runCatching { onEvent("ws msg: $text") }.exceptionOrNull()

    /**
     * Handles the connect/invite frame types. Returns false if the type
     * isn't one of these (caller moves on); true once handled. Exceptions
     * from malformed fields propagate to the caller.
     */
    private fun handleConnectionType(
        webSocket: WebSocket,
        j: JSONObject,
        type: String,
    ): Boolean {
        // getJSONObject and getString throw a JSONException when a field is absent or of the wrong
        // kind, so the callback never fires for that frame. optInt falls back to 0.
        when (type) {
            "hello" -> onEvent("ws connected (" + j.optInt("queuedCount", 0) + " queued)")

            "connect_request" -> onConnectionEvent(ConnectionEvent.Requested(jsonToRequest(j.getJSONObject("request"))))

            "channel_invite" -> onConnectionEvent(ConnectionEvent.ChannelInvited(jsonToChannelInvite(j.getJSONObject("invite"))))

            "channel_invite_accepted" ->
                onConnectionEvent(ConnectionEvent.ChannelInviteAccepted(jsonToChannelInvite(j.getJSONObject("invite"))))

            "channel_invite_revoked" ->
                onConnectionEvent(ConnectionEvent.ChannelInviteRevoked(j.getString("inviteId"), j.getString("channelId")))

            "channel_member_removed" ->
                onConnectionEvent(ConnectionEvent.ChannelMemberRemoved(j.getString("channelId"), j.getString("userid")))

            "parent_approval_needed" -> onConnectionEvent(ConnectionEvent.ParentApprovalNeeded(jsonToRequest(j.getJSONObject("request"))))

            "ping_request" -> {
                val pingId = j.optString("id", "")
                // A ping without an id, or with an empty one, gets no reply. The reply carries the
                // same id back.
                if (pingId.isNotEmpty()) {
                    webSocket.send(JSONObject().put("type", "ping_response").put("id", pingId).toString())
                }
            }

            "connect_cancelled" -> onConnectionEvent(ConnectionEvent.Cancelled(j.getString("requestId")))

            else -> return false
        }
        // Reached for every matched type, including a ping that was not answered.
        return true
    }

    /**
     * Handles the status/event frame types. Same shape as [handleConnectionType];
     * exceptions, including those from the "blurt" case, propagate to the caller.
     */
    private fun handleStatusType(
        webSocket: WebSocket,
        j: JSONObject,
        type: String,
    ): Boolean {
        // Missing required fields throw, as in handleConnectionType. For parental_link_added, the
        // handle is childHandle, falling back to parentHandle, and becomes null when both are
        // absent or empty.
        when (type) {
            "connect_approved" ->
                onConnectionEvent(ConnectionEvent.Approved(jsonToRequest(j.getJSONObject("request"))))

            "channel_member_joined" ->
                onConnectionEvent(ConnectionEvent.ChannelMemberJoined(j.getString("channelId"), j.getString("userid")))

            "parent_approval_complete" ->
                onConnectionEvent(
                    ConnectionEvent.ParentApprovalComplete(
                        jsonToRequest(j.getJSONObject("request")),
                        j.optString("approverUserid", ""),
                    ),
                )

            "parent_approval_rejected" ->
                onConnectionEvent(
                    ConnectionEvent.ParentApprovalRejected(
                        j.optJSONObject("request")?.let { jsonToRequest(it) },
                        j.optString("rejectorUserid", ""),
                    ),
                )

            "receipt" -> {
                // Receipt for a sent blurt; handed to the app only when the
                // blurt id and state are present.
                val blurtId = j.optString("blurt_id", "")
                val rState = j.optString("state", "")
                val to = j.optString("toUserid", "")
                // toUserid may still be empty at this point. A throwing onReceipt is swallowed, so
                // the frame still counts as handled.
                if (blurtId.isNotEmpty() && rState.isNotEmpty()) {
                    runCatching { onReceipt(blurtId, rState, to) }
                }
            }

            "parental_link_added" ->
                onConnectionEvent(
                    ConnectionEvent.ParentalLinkAdded(
                        j.getString("childUserid"),
                        j.getString("parentUserid"),
                        j.optString("childHandle", j.optString("parentHandle", "")).ifEmpty { null },
                    ),
                )

            "parental_link_removed" ->
                onConnectionEvent(
                    ConnectionEvent.ParentalLinkRemoved(j.getString("childUserid"), j.getString("parentUserid")),
                )

            "error" -> onEvent("ws error: " + j.optString("reason"))

            "blurt" -> {
                // "tcae1" and "tcae1-kex" envelopes carry their payload in separate
                // fields, so wrappedKey/iv/ciphertext are only required for other formats.
                val b = j.getJSONObject("blurt")
                val env = b.getJSONObject("envelope")
                // A missing or JSON-null senderFeatures reaches parseFeatureTokens as null.
                val sf =
                    parseFeatureTokens(
                        if (b.has("senderFeatures") && !b.isNull("senderFeatures")) b.getString("senderFeatures") else null,
                    )
                val mt = if (b.has("messageType") && !b.isNull("messageType")) b.getString("messageType") else ""
                // With cryptoFormat absent or null, neither flag below is set, so wrappedKey, iv
                // and ciphertext must all be present, or getString throws.
                val cf = if (env.has("cryptoFormat") && !env.isNull("cryptoFormat")) env.getString("cryptoFormat") else null
                val blurtId = b.getString("id")
                val tcae1 = cf == "tcae1"
                val kex = cf == "tcae1-kex"
                val envelope =
                    if (tcae1 || kex) {
                        Envelope("", "", "", cf)
                    } else {
                        Envelope(
                            env.getString("wrappedKey"),
                            env.getString("iv"),
                            env.getString("ciphertext"),
                            cf,
                        )
                    }
                // These helpers yield null unless the envelope has the matching format and the
                // field is present and non-null. For example, "ek" on a tcae1 envelope is read as
                // null.
                fun tcae1Field(name: String) = if (tcae1 && env.has(name) && !env.isNull(name)) env.getString(name) else null
                fun kexField(name: String) = if (kex && env.has(name) && !env.isNull(name)) env.getString(name) else null
                // If onIncoming throws, the exception propagates before the ack below, so no ack
                // is sent. "v" is read only for tcae1-kex and defaults to 0 when absent.
                onIncoming(
                    IncomingBlurt(
                        blurtId,
                        b.getString("fromUserid"),
                        b.getString("toUserid"),
                        envelope,
                        b.getLong("sentAt"),
                        sf,
                        mt,
                        tcae1Field("salt"),
                        tcae1Field("mid"),
                        tcae1Field("ct"),
                        kexField("ek"),
                        kexField("sig"),
                        if (kex) env.optInt("v", 0) else 0,
                    ),
                )
                // Acknowledge the blurt only after it has been handed off without error.
                if (client.ackConfig.enabled) {
                    webSocket.send(JSONObject().put("type", "ack").put("blurt_id", blurtId).toString())
                }
            }

            else -> return false
        }
        // Returned only after the matched branch has completed without throwing.
        return true
    }

    /**
     * Only reports the failure. A null message is rendered as "null" by string concatenation.
     */
    override fun onFailure(
        webSocket: WebSocket,
        t: Throwable,
        response: Response?,
    ) {
        onEvent("ws failure: " + t.message)
    }

    /**
     * Reports the close code and reason; for example, 1000 and "bye" give "ws closed: 1000 bye".
     */
    override fun onClosed(
        webSocket: WebSocket,
        code: Int,
        reason: String,
    ) {
        onEvent("ws closed: $code $reason")
    }
}

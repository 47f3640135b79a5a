package com.evlarix.android.ack

import org.json.JSONObject

/**
 * Parsed `{ok:false, error, ...}` server response from `send_message`.
 */
data class NakResponse(
    /** One of [NakErrorCode]; free-form so unknown tokens still parse. */
    val error: String,
    /** `true` when the client should enqueue and retry. */
    val retryEligible: Boolean,
    /** Suggested backoff window. Null when absent or not positive. */
    val retryAfterMs: Int? = null,
    /** Optional recipient snapshot; null when absent. */
    val recipientState: RecipientState? = null
) {
    /** Default action recommendation for this response. */
    fun action(): NakAction = when (error) {
        // recipient_unknown maps to removal whatever retryEligible says. Any token not listed
        // falls through to UNKNOWN.
        NakErrorCode.RECIPIENT_UNKNOWN -> NakAction.REMOVE_STALE_CONTACT
        // These codes are enqueued only when the server also set retryEligible; otherwise they go
        // to the caller.
        NakErrorCode.SERVER_ERROR, NakErrorCode.QUEUE_FULL ->
            if (retryEligible) NakAction.ENQUEUE_FOR_RETRY else NakAction.THROW_TO_CALLER
        NakErrorCode.MALFORMED, NakErrorCode.AUTH_FAILED -> NakAction.THROW_TO_CALLER
        else -> NakAction.UNKNOWN
    }
}

/**
 * Parse a `send_message` reply body into a [NakResponse].
 *
 * Returns null when the body is not an `ok:false` shape with a
 * non-empty `error`, or when the body is not valid JSON.
 */
fun parseNak(body: String): NakResponse? {
    if (body.isBlank()) return null
    val j = runCatching { JSONObject(body) }.getOrNull() ?: return null

    val okRaw = j.opt("ok")
    // Only a literal boolean false passes. A missing ok, ok:true, or the string "false" all return
    // null.
    if (okRaw !is Boolean || okRaw) return null
    // An explicit JSON null error is rejected rather than read as text.
    val errorTok = if (j.has("error") && !j.isNull("error")) j.optString("error") else null
    if (errorTok.isNullOrEmpty()) return null

    val retryEligible = j.optBoolean("retry_eligible", false)
    val retryAfterMs = if (j.has("retry_after_ms") && !j.isNull("retry_after_ms")) {
        val v = j.optInt("retry_after_ms")
        // Zero or negative means no backoff hint.
        if (v > 0) v else null
    } else {
        null
    }

    val rsObj = if (j.has("recipient_state") && !j.isNull("recipient_state")) {
        // A recipient_state that is not an object yields null.
        j.optJSONObject("recipient_state")
    } else {
        null
    }
    val rs = rsObj?.let {
        // status defaults to "unknown", and the queue fields stay null when absent or null.
        RecipientState(
            status = it.optString("status", "unknown"),
            queueSize = if (it.has("queueSize") && !it.isNull("queueSize")) it.optInt("queueSize") else null,
            queueMax = if (it.has("queueMax") && !it.isNull("queueMax")) it.optInt("queueMax") else null
        )
    }

    return NakResponse(
        error = errorTok,
        retryEligible = retryEligible,
        retryAfterMs = retryAfterMs,
        recipientState = rs
    )
}

@file:JvmName("NakResponseKt")

package com.evlarix.android.ack

import org.json.JSONObject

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

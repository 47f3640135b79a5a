package com.evlarix.android.sms

import org.json.JSONException
import org.json.JSONObject

/**
 * The legacy (v1) SMS relay surface that [SmsGatewayForwarder] falls back to for every body whose
 * `v` is not 2: the request a trusted contact sends (`sms-send`), its parse, the ack sent back
 * (`sms-ack`), and the shared gate and redaction helpers.
 */
const val KIND_SMS_SEND: String = "sms-send"
const val KIND_SMS_ACK: String = "sms-ack"

/** One v1 send request: `{"kind": "sms-send", "sequenceNumber", "destination", "message", "expiresAt"}`. */
data class SmsSendRequest(
    val sequenceNumber: Long,
    val destination: String,
    val message: String,
    val expiresAtMs: Long,
)

/** Result of [parseSmsSendPayload]; an invalid request keeps its sequence number when it had one. */
sealed interface SmsSendParse {
    data class Valid(val request: SmsSendRequest) : SmsSendParse
    data class Invalid(val sequenceNumber: Long?, val errorCode: String) : SmsSendParse
}

/** Local-only record of a request that got no ack: a reason code and the sender, both sanitized. */
class SmsRejectionDiagnostic private constructor(
    val reasonCode: String,
    val fromUserid: String,
    val detail: String?,
) {
    override fun toString(): String = "$reasonCode from $fromUserid" + detail?.let { " ($it)" }.orEmpty()

    companion object {
        fun of(reasonCode: String, fromUserid: String, detail: String? = null): SmsRejectionDiagnostic =
            SmsRejectionDiagnostic(
                sanitizeDiagnosticToken(reasonCode, 64),
                sanitizeDiagnosticToken(fromUserid),
                SmsFailureDetail.sanitizeDetailText(detail),
            )
    }
}

private val E164 = Regex("^\\+[1-9][0-9]{7,14}$")

/** Parses a v1 request; the error codes are the gateway's v1 ones (`invalid_destination`, ...). */
fun parseSmsSendPayload(body: ByteArray, nowMs: Long): SmsSendParse {
    val json = try {
        JSONObject(String(body, Charsets.UTF_8))
    } catch (e: JSONException) {
        SmsDiagnostics.failure("v1 send parse", e)
        return SmsSendParse.Invalid(null, "invalid_request")
    }
    val seq = (json.opt("sequenceNumber") as? Number)?.toLong()?.takeIf { it >= 0 }
        ?: return SmsSendParse.Invalid(null, "invalid_request")
    if (json.optString("kind") != KIND_SMS_SEND) return SmsSendParse.Invalid(seq, "invalid_request")
    val destination = json.optString("destination")
    if (!E164.matches(destination)) return SmsSendParse.Invalid(seq, "invalid_destination")
    val message = json.optString("message")
    if (message.isEmpty() || message.length > 1600) return SmsSendParse.Invalid(seq, "invalid_message")
    val expiresAtMs = parseIso8601(json.optString("expiresAt")) ?: return SmsSendParse.Invalid(seq, "invalid_request")
    if (expiresAtMs <= nowMs) return SmsSendParse.Invalid(seq, "expired")
    return SmsSendParse.Valid(SmsSendRequest(seq, destination, message, expiresAtMs))
}

private fun smsAck(sequenceNumber: Long, status: String, timestampMs: Long): JSONObject = JSONObject()
    .put("kind", KIND_SMS_ACK)
    .put("v", 1)
    .put("sequenceNumber", sequenceNumber)
    .put("status", status)
    .put("timestamp", formatIso8601(timestampMs))

/** The ack of a request the gateway accepted; [state] is the gateway's (e.g. `queued`). */
fun buildSmsAckOk(sequenceNumber: Long, state: String, timestampMs: Long): String =
    smsAck(sequenceNumber, "ok", timestampMs).put("state", state).toString()

/** The ack of a refused or failed request, with the redacted failure detail when there is one. */
fun buildSmsAckError(
    sequenceNumber: Long,
    errorCode: String,
    timestampMs: Long,
    detail: SmsFailureDetail? = null,
): String = smsAck(sequenceNumber, "error", timestampMs)
    .put("errorCode", errorCode)
    .apply { if (detail != null) put("detail", detail.toJson()) }
    .toString()

/** The gateway's job id for a v1 request: `<senderUserid>:<sequenceNumber>`. */
fun smsJobId(fromUserid: String, sequenceNumber: Long): String = "$fromUserid:$sequenceNumber"

/** An empty allow-list allows nobody. */
fun isSmsSenderAllowed(allowedSenderUserids: List<String>, fromUserid: String): Boolean =
    allowedSenderUserids.any { it.trim().equals(fromUserid, ignoreCase = true) }

/** Keeps the leading `+` and country digit and the last two digits, e.g. `+1********67`. */
fun redactDestination(destination: String): String =
    if (destination.length < 6) "***" else destination.take(2) + "*".repeat(destination.length - 4) + destination.takeLast(2)

package com.evlarix.android.sms

import org.json.JSONException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject

interface SmsGatewayPoster {
    /** Availability probe; the default returns Ready. */
    fun health(config: SmsGatewayConfig): SmsGatewayHealthResult = SmsGatewayHealthResult.Ready
    /**
     * post may throw JSONException, so callers must handle it besides returned results.
     */
    @Throws(JSONException::class)
    fun post(config: SmsGatewayConfig, job: SmsGatewayJob): SmsGatewayPostResult
}

const val SMS_GATEWAY_DEFAULT_HOST = "127.0.0.1"
const val SMS_GATEWAY_DEFAULT_PORT = 8769
const val SMS_GATEWAY_HEALTH_PATH = "/health"
const val SMS_GATEWAY_JOBS_PATH = "/v1/sms/jobs"

// Maps a transport exception from a probe to a stable cause code.
fun classifyProbeFailure(error: Throwable): String = when (error) {
    is UnknownHostException -> "unknown_host"
    is ConnectException -> "connect_refused"
    is SocketTimeoutException -> "timeout"
    is InterruptedIOException -> "timeout"
    else -> "io_error"
}

// v1 body is {"jobId", "sequenceNumber", "destination", "message", "expiresAt"}. A job that
// carries a v2 submit is sent as the "sms-submit" envelope instead; an empty destination or
// message is left out of it.
fun buildGatewayRequestBody(job: SmsGatewayJob): String {
    // Only the presence of v2 picks the wire format; when it is set, the job's v1 fields are not
    // sent.
    val v2 = job.v2
    return if (v2 != null) {
        JSONObject()
            .put("kind", KIND_SMS_SUBMIT)
            .put("v", SMS_GATEWAY_PROTOCOL_VERSION_V2)
            .put("operationId", v2.operationId)
            .put("senderUserid", v2.senderUserid)
            .put("senderKeyFingerprint", v2.senderKeyFingerprint)
            .put("controllerInstanceId", v2.controllerInstanceId)
            .put("sequenceNumber", v2.sequenceNumberWire)
            .put("relayUserid", v2.relayUserid)
            .put("relayBindingId", v2.relayBindingId)
            .apply {
                if (v2.destination.isNotEmpty()) put("destination", v2.destination)
            }
            .apply {
                if (v2.message.isNotEmpty()) put("message", v2.message)
            }
            .put("expiresAt", v2.expiresAt)
            .put("purpose", v2.purpose)
            .put("consentRef", v2.consentRef)
            .put("consentExpiresAt", v2.consentExpiresAt)
            .apply {
                if (v2.legacyJobId != null) put("legacyJobId", v2.legacyJobId)
            }
            .apply { if (v2.probe) put("probe", true) }
            .apply {
                // The key is left out when no budget was granted, rather than sent as null.
                val budgetMs = job.grantedBudgetMs
                if (budgetMs != null) put("budgetMs", budgetMs.toLong())
            }
            .toString()
    } else {
        JSONObject()
            .put("jobId", job.jobId)
            .put("sequenceNumber", job.sequenceNumber)
            .put("destination", job.destination)
            .put("message", job.message)
            .put("expiresAt", job.expiresAtIso)
            .toString()
    }
}

fun parseGatewayResponse(httpCode: Int, body: String?): SmsGatewayPostResult {
    val response = try {
        // A null body becomes "", which JSONObject rejects, so it takes the same path as
        // unreadable text.
        JSONObject(body.orEmpty())
    } catch (e: JSONException) {
        SmsDiagnostics.failure("gateway response parse", e)
        // A 2xx body we cannot read means something answered the port but not as the gateway,
        // so it is reported as a bad response rather than as a rejection.
        return if (httpCode in 200..299) {
            SmsGatewayPostResult.Unreachable(
                errorCode = "gateway_bad_response",
                failure = SmsGatewayHealthFailure(cause = "bad_health_body", httpStatus = httpCode),
            )
        } else {
            SmsGatewayPostResult.Rejected(
                errorCode = "http_$httpCode",
                failure = SmsGatewayHealthFailure(cause = "gateway_rejected", httpStatus = httpCode),
            )
        }
    }
    // Order matters: the v2 kind check runs before the status check, so a 2xx envelope that also
    // says status "OK" is still parsed as a send result.
    return when {
        // v2 answer: only a 2xx carries an `sms-send-result` envelope - a non-2xx v2 answer
        // falls through to the rejection path below. An envelope that cannot be parsed is
        // reported as a bad response.
        httpCode in 200..299 && response.optString("kind") == KIND_SMS_SEND_RESULT ->
            parseSmsSendResult(response)?.let { SmsGatewayPostResult.Completed(it) }
                ?: SmsGatewayPostResult.Unreachable(
                    errorCode = "gateway_bad_response",
                    failure = SmsGatewayHealthFailure(cause = "bad_health_body", httpStatus = httpCode),
                )
        // A 2xx without status "OK" falls to the rejection branch. A blank state is reported as
        // "accepted".
        httpCode in 200..299 && response.optString("status") == "OK" ->
            SmsGatewayPostResult.Accepted(response.optString("state").ifBlank { "accepted" })
        else -> {
            // The gateway's own error string wins; e.g. HTTP 500 with no "error" field gives
            // "http_500".
            val code = response.optString("error").ifBlank { "http_$httpCode" }
            SmsGatewayPostResult.Rejected(
                errorCode = code,
                failure = SmsGatewayHealthFailure(cause = "gateway_rejected", httpStatus = httpCode),
            )
        }
    }
}

// Ready only when the listener answered HTTP 2xx on the health path and the body is a JSON
// object whose "ok" field is a Boolean; anything else is `Unavailable`.
private fun unavailable(target: String?, cause: String, httpStatus: Int? = null): SmsGatewayHealthResult.Unavailable =
    SmsGatewayHealthResult.Unavailable(
        failure = SmsGatewayHealthFailure(cause = cause, target = target, httpStatus = httpStatus),
    )

fun parseGatewayHealthResponse(
    httpCode: Int,
    body: String?,
    target: String? = null,
): SmsGatewayHealthResult {
    if (httpCode !in 200..299) {
        // The port answered, so a non-2xx answer (including 401/403) is http_status, never
        // connect_refused.
        return unavailable(target, cause = "http_status", httpStatus = httpCode)
    }
    // A missing "ok" key and an unparseable body both become null here, and both end as
    // bad_health_body.
    val ok = try {
        JSONObject(body.orEmpty()).opt("ok")
    } catch (e: JSONException) {
        SmsDiagnostics.failure("gateway health parse", e)
        null
    }
    return if (ok is Boolean) {
        SmsGatewayHealthResult.Ready
    } else {
        // 2xx but not a gateway readiness body: something else holds the configured port.
        unavailable(target, cause = "bad_health_body", httpStatus = httpCode)
    }
}

// Built solely from loopback literals: anything that is not one of these forms is refused.
internal fun loopbackUrl(config: SmsGatewayConfig, path: String): String? {
    // The host is trimmed and lowercased first, so " LocalHost " passes. IPv6 loopback is always
    // bracketed, as URLs require, whether or not it was configured with brackets.
    val bracketed = when (config.host.trim().lowercase()) {
        "127.0.0.1" -> "127.0.0.1"
        "localhost" -> "localhost"
        "::1", "[::1]" -> "[::1]"
        else -> return null
    }
    return "http://$bracketed:${config.port}$path"
}

// Stand-in for the SMS Gateway app (package com.evlarix.smsgateway), for tests; it is not the real app
// and sends no SMS. One okhttp MockWebServer on 127.0.0.1 serves GET /health, POST /v1/sms/jobs and
// POST /v2/sms/jobs as PROTOCOL.md's SMS gateway part defines them (bearer check when a token is set,
// the v2 envelope checks, idempotency by operationId). Each accepted job is recorded and answered as
// sent; the app is pointed at it through its gateway host and port settings.
package com.evlarix.stubs.smsgateway

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit

/** In-memory gateway. [start] binds it to 127.0.0.1 on a free port and returns the port. */
class SmsGatewayServer(private val token: String? = null) {

    /** One job the gateway took: where the text goes, the text, and the body as posted. */
    class Job(val path: String, val destination: String, val message: String, val body: JSONObject)

    private val server = MockWebServer()
    private val lock = Any()
    private val jobs = mutableListOf<Job>()
    // v2 results by operationId, for resubmissions.
    private val results = HashMap<String, JSONObject>()

    fun start(): Int {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.port
    }

    fun shutdown() = server.shutdown()

    fun jobs(): List<Job> = synchronized(lock) { jobs.toList() }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, error: String) = json(code, JSONObject().put("error", error))

    private fun handle(request: RecordedRequest): MockResponse {
        if (token != null && request.getHeader("Authorization") != "Bearer $token") return error(401, "unauthorized")
        val body = try {
            if (request.method == "POST") JSONObject(request.body.readUtf8()) else JSONObject()
        } catch (e: JSONException) {
            return error(400, "invalid_request")
        }
        return when ("${request.method} ${request.requestUrl?.encodedPath}") {
            "GET /health" -> json(200, JSONObject().put("ok", true))
            "POST /v1/sms/jobs" -> v1Job(body)
            "POST /v2/sms/jobs" -> v2Job(body)
            else -> error(404, "not_found")
        }
    }

    private fun textError(destination: String, message: String): String? = when {
        !E164.matches(destination) -> "invalid_destination"
        message.isEmpty() || message.length > 1600 -> "invalid_message"
        else -> null
    }

    private fun v1Job(body: JSONObject): MockResponse {
        val destination = body.optString("destination")
        val message = body.optString("message")
        if (body.optString("jobId").isEmpty() || body.opt("sequenceNumber") !is Number) return error(400, "invalid_request")
        textError(destination, message)?.let { return error(400, it) }
        synchronized(lock) { jobs += Job("/v1/sms/jobs", destination, message, body) }
        return json(200, JSONObject().put("status", "OK").put("state", "queued"))
    }

    private fun v2Job(body: JSONObject): MockResponse {
        val probe = body.optBoolean("probe", false)
        val keys = body.keys().asSequence().toSet()
        val missing = V2_REQUIRED.filterNot { it in keys } + if (probe) emptyList() else listOf("destination", "message").filterNot { it in keys }
        val operationId = body.optString("operationId")
        if (body.optString("kind") != "sms-submit" || body.optInt("v") != 2 || missing.isNotEmpty() ||
            keys.any { it !in V2_REQUIRED + V2_OPTIONAL } || !OPERATION_ID.matches(operationId)
        ) {
            return error(400, "invalid_request")
        }
        val destination = body.optString("destination")
        val message = body.optString("message")
        if (!probe) textError(destination, message)?.let { return error(400, "invalid_request") }
        val expiresAt = runCatching { Instant.parse(body.optString("expiresAt")) }.getOrNull() ?: return error(400, "invalid_request")
        if (expiresAt.isBefore(Instant.now())) return error(400, "expired")
        synchronized(lock) {
            results[operationId]?.let { return json(200, JSONObject(it.toString()).put("replayed", true)) }
            val parts = if (probe) 0 else (message.length + 159) / 160
            val result = JSONObject()
                .put("kind", "sms-send-result")
                .put("v", 2)
                .put("operationId", operationId)
                .put("sequenceNumber", body.optString("sequenceNumber"))
                .put("result", "sent")
                .put("errorCode", JSONObject.NULL)
                .put("parts", parts)
                .put("partsSent", parts)
                .put("replayed", false)
                .put("completedAt", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString())
            results[operationId] = result
            if (!probe) jobs += Job("/v2/sms/jobs", destination, message, body)
            return json(200, result)
        }
    }

    private companion object {
        val E164 = Regex("^\\+[1-9][0-9]{7,14}$")
        val OPERATION_ID = Regex("^sms2_[A-Za-z0-9_-]{43}$")
        val V2_REQUIRED = setOf(
            "kind", "v", "operationId", "senderUserid", "senderKeyFingerprint", "controllerInstanceId",
            "sequenceNumber", "relayUserid", "relayBindingId", "expiresAt", "purpose", "consentRef", "consentExpiresAt",
        )
        val V2_OPTIONAL = setOf("destination", "message", "legacyJobId", "probe", "budgetMs")
    }
}

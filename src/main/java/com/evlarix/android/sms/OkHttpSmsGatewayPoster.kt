/*
 * Sends SMS gateway health probes and job posts over OkHttp, only to the URL that loopbackUrl
 * builds from the config; when that is null, each method returns a failure result without making a
 * request. Health uses the one-second probe client, while post copies the main client with the
 * job's budget as its timeouts. Both attach the bearer only when it is non-blank, and both turn
 * caught exceptions into a diagnostic line plus a classified failure.
 */
package com.evlarix.android.sms

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException

/**
 * Loopback-only OkHttp poster.
 *
 * If the configured gateway does not yield a loopback URL, no request is
 * made, so the bearer + SMS body never leave the device.
 */
class OkHttpSmsGatewayPoster(
    private val http: OkHttpClient = defaultClient(),
    private val probeHttp: OkHttpClient = defaultProbeClient(),
) : SmsGatewayPoster {

    override fun health(config: SmsGatewayConfig): SmsGatewayHealthResult {
        // A null URL maps to Unavailable with cause host_not_loopback and no target.
        val url = loopbackUrl(config, SMS_GATEWAY_HEALTH_PATH) ?: return SmsGatewayHealthResult.Unavailable(
            failure = SmsGatewayHealthFailure(cause = "host_not_loopback"),
        )
        val req = Request.Builder()
            .url(url)
            .get()
            .apply {
                if (config.bearerToken.isNotBlank()) {
                    header("Authorization", "Bearer ${config.bearerToken}")
                }
            }
            .build()
        return try {
            // use closes the response after parsing; a missing body reaches the parser as null.
            probeHttp.newCall(req).execute().use { response ->
                parseGatewayHealthResponse(response.code, response.body?.string(), target = url)
            }
        } catch (t: Exception) {
            // Only Exception is caught, so Errors still propagate; the diagnostic line gets just
            // the class name, while the result also keeps the message.
            SmsDiagnostics.failure("gateway health probe", t)
            SmsGatewayHealthResult.Unavailable(
                failure = SmsGatewayHealthFailure(
                    cause = classifyProbeFailure(t),
                    target = url,
                    exceptionClass = t::class.java.simpleName,
                    exceptionMessage = t.message,
                ),
            )
        }
    }

    @Throws(JSONException::class)
    override fun post(config: SmsGatewayConfig, job: SmsGatewayJob): SmsGatewayPostResult {
        // A job without v2 data goes to the original jobs path, one with v2 data to the v2 path.
        val path = if (job.v2 == null) SMS_GATEWAY_JOBS_PATH else SMS_GATEWAY_V2_JOBS_PATH
        val url = loopbackUrl(config, path) ?: return SmsGatewayPostResult.Unreachable("gateway_unreachable")
        // The body is built before the try, so a failure there, such as the declared
        // JSONException, reaches the caller instead of becoming Unreachable.
        val builder = Request.Builder()
            .url(url)
            .post(buildGatewayRequestBody(job).toRequestBody(JSON_MEDIA))
        if (config.bearerToken.isNotBlank()) {
            builder.header("Authorization", "Bearer ${config.bearerToken}")
        }
        // newBuilder keeps the base client's connect and write timeouts and shares its pool; only
        // the read and call timeouts follow the job budget.
        val requestHttp = http.newBuilder()
            .readTimeout(okHttpBudgetMs(job), TimeUnit.MILLISECONDS)
            .callTimeout(okHttpBudgetMs(job), TimeUnit.MILLISECONDS)
            .build()
        return try {
            requestHttp.newCall(builder.build()).execute().use { response ->
                parseGatewayResponse(response.code, response.body?.string())
            }
        } catch (t: Exception) {
            SmsDiagnostics.failure("gateway post", t, operationId = job.v2?.operationId)
            // Unlike health, no exceptionMessage is kept here.
            SmsGatewayPostResult.Unreachable(
                errorCode = "gateway_unreachable",
                failure = SmsGatewayHealthFailure(
                    cause = classifyProbeFailure(t),
                    target = url,
                    exceptionClass = t::class.java.simpleName,
                ),
            )
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        const val PROBE_TIMEOUT_MS = 1_000L

        fun okHttpBudgetMs(job: SmsGatewayJob): Long {
            // Without v2 data the default budget applies; the clamped value is raised to at least
            // 1 ms because OkHttp treats a zero timeout as no timeout, so a clamp to 0 yields 1.
            val requested = job.v2?.budgetGrantedMs ?: SMS_BUDGET_DEFAULT_MS
            return clampSmsBudgetMs(requested).coerceAtLeast(1L)
        }

        /**
         * Main client: 3 s connect, 10 s read, write and whole call, with no automatic retry after
         * a connection failure.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(10_000, TimeUnit.MILLISECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(10_000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()

        /**
         * Every phase and the whole call are capped at PROBE_TIMEOUT_MS, so a silent gateway fails
         * the health check in about one second.
         */
        fun defaultProbeClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
}

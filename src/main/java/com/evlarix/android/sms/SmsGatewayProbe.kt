/*
 * Checks whether the local SMS gateway can be reached and reduces the result to a Ready outcome or
 * a Failed outcome carrying a diagnostic record. run consults the injected install predicate
 * first, then calls the poster's health check. Both failure paths go through buildDetail, which
 * sanitizes the host and exception text, reads which settings are present, and asks buildHint for
 * a next step to show. The companion functions keep no state, so they can be called without a
 * probe instance.
 */
package com.evlarix.android.sms

/**
 * Connectivity probe: a thin orchestrator over [SmsGatewayPoster.health] that classifies the
 * outcome. The package-installed precondition is injected as a predicate - probing a gateway
 * that is not installed can only produce connect_refused, which would read as "start the
 * gateway app" when the honest diagnosis is "install it".
 *
 * Postcondition: the outcome always carries a sanitized SmsFailureDetail when not Ready; the
 * exception message is scrubbed of the configured token and binding id.
 */
class SmsGatewayProbe(
    private val poster: SmsGatewayPoster,
    private val gatewayInstalled: () -> Boolean = { true },
) {
    fun run(config: SmsGatewayConfig): SmsGatewayProbeOutcome {
        // The install check runs before any network call, so a missing package never reaches
        // poster.health and is reported with phase install_check and cause package_absent rather
        // than as a probe failure.
        if (!gatewayInstalled()) {
            return SmsGatewayProbeOutcome.Failed(
                errorCode = "gateway_not_installed",
                detail = buildDetail(
                    config = config,
                    installed = false,
                    phase = "install_check",
                    failure = SmsGatewayHealthFailure(cause = "package_absent"),
                ),
            )
        }

        // Ready carries only the sanitized host and the port. Unavailable keeps the poster's error
        // code, and when the poster gave no failure it substitutes cause "unspecified", which
        // buildHint answers with its generic fallback line.
        return when (val result = poster.health(config)) {
            is SmsGatewayHealthResult.Ready -> SmsGatewayProbeOutcome.Ready(
                host = SmsFailureDetail.sanitizeHost(config.host),
                port = config.port,
            )
            is SmsGatewayHealthResult.Unavailable -> SmsGatewayProbeOutcome.Failed(
                errorCode = result.errorCode,
                detail = buildDetail(
                    config = config,
                    installed = true,
                    phase = "probe",
                    failure = result.failure ?: SmsGatewayHealthFailure("unspecified"),
                ),
            )
        }
    }

    companion object {
        fun buildDetail(
            config: SmsGatewayConfig,
            installed: Boolean,
            phase: String,
            failure: SmsGatewayHealthFailure,
        ): SmsFailureDetail {
            // getValue throws NoSuchElementException for an absent key, so the map from
            // detailBooleans must hold all four keys read below.
            val cfg = config.detailBooleans()
            // Sanitized once and reused for both the detail and the hint, so the hint text never
            // shows a different host than the detail field.
            val host = SmsFailureDetail.sanitizeHost(config.host)
            // The exception message is scrubbed against both the bearer token and the relay
            // binding id. The same configured-flags feed both the record and the hint, so the two
            // cannot disagree.
            return SmsFailureDetail(
                phase = phase,
                cause = failure.cause,
                host = host,
                port = config.port,
                target = failure.target,
                httpStatus = failure.httpStatus,
                exceptionClass = failure.exceptionClass,
                exceptionMessage = SmsFailureDetail.sanitizeDetailText(
                    failure.exceptionMessage,
                    listOf(config.bearerToken, config.relayBindingId),
                ),
                gatewayInstalled = installed,
                hostConfigured = cfg.getValue("hostConfigured"),
                portConfigured = cfg.getValue("portConfigured"),
                tokenConfigured = cfg.getValue("tokenConfigured"),
                bindingIdConfigured = cfg.getValue("bindingIdConfigured"),
                hint = buildHint(
                    cause = failure.cause,
                    host = host,
                    port = config.port,
                    httpStatus = failure.httpStatus,
                    exceptionClass = failure.exceptionClass,
                    hostConfigured = cfg.getValue("hostConfigured"),
                    portConfigured = cfg.getValue("portConfigured"),
                    tokenConfigured = cfg.getValue("tokenConfigured"),
                ),
            )
        }

        /**
         * The next action to show for a failure detail. A missing host or port setting comes
         * first, then the cause code; an unknown cause falls back to a generic line that names
         * the endpoint.
         */
        fun buildHint(
            cause: String,
            host: String,
            port: Int,
            httpStatus: Int?,
            exceptionClass: String?,
            hostConfigured: Boolean,
            portConfigured: Boolean,
            tokenConfigured: Boolean,
        ): String {
            // Missing settings take precedence over the cause. For example, connect_refused with
            // hostConfigured false still yields the host-not-set line.
            if (!hostConfigured) {
                return "The gateway host is not set. Set it to 127.0.0.1."
            }
            if (!portConfigured) {
                return "The gateway port is not set. Set it to 8769."
            }
            val where = "$host:$port"
            // For http_status, 401 or 403 yield the token line, with "(no token is set here)"
            // appended when tokenConfigured is false. Any other status is printed as given, for
            // example 500 becomes "answered with HTTP 500".
            return when (cause) {
                "connect_refused" -> "Nothing is listening on $where - is the Gateway app running? Open it, then test again."
                "unknown_host" -> "The host \"$host\" could not be resolved. Set it to 127.0.0.1."
                "timeout" -> "$where accepted the connection but did not answer in time. " +
                    "The Gateway app is probably hung - force-stop it and reopen it."
                "bad_health_body" -> "Something is listening on $where, but it is not answering " +
                    "as the Gateway app. Check the port - another app may be using it."
                "gateway_rejected" -> "The Gateway app received the request and refused it. " +
                    "Check its own screen for the reason (no SIM and a missing SMS permission are the usual ones)."
                "package_absent" -> "The SMS Gateway app is not installed on this phone, " +
                    "so no text can be sent from it. Install the gateway app, or use another route."
                "host_not_loopback" -> "The gateway host is \"$host\", which is not a loopback " +
                    "address. The gateway app runs on this phone, so this must be 127.0.0.1 (or localhost)."
                "http_status" -> if (httpStatus == 401 || httpStatus == 403) {
                    "The Gateway app answered on $where but rejected the bearer token" +
                        (if (tokenConfigured) "" else " (no token is set here)") +
                        ". Make the token in Evlarix match the one in the Gateway app."
                } else {
                    "$where answered with HTTP $httpStatus instead of a readiness reply. " +
                        "Check the port, and that the Gateway app is up to date."
                }
                else -> {
                    // For example, exceptionClass "SSLException" becomes " (SSLException)", while
                    // null becomes an empty string, so the sentence stays well formed either way.
                    val detail = exceptionClass?.let { " ($it)" }.orEmpty()
                    "Could not reach the Gateway app on $where$detail. Check that it is installed and running."
                }
            }
        }
    }
}

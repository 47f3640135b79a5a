package com.evlarix.android.sms

import org.json.JSONObject

/**
 * Redacted diagnostic detail for one SMS gateway install-check / probe / submit failure. It carries
 * only the phase + cause, the target host and port, an HTTP status, the exception class (+ a
 * sanitized message), and boolean "is X configured" flags. This class has no field for a token,
 * body, sender, or recipient, and free text is scrubbed + length-capped via [sanitizeDetailText].
 */
data class SmsFailureDetail(
    val phase: String,
    val cause: String,
    val host: String = "",
    val port: Int = 0,
    /** The gateway target that was probed/attempted, or null when not known. */
    val target: String? = null,
    val httpStatus: Int? = null,
    val exceptionClass: String? = null,
    val exceptionMessage: String? = null,
    val gatewayInstalled: Boolean,
    val hostConfigured: Boolean,
    val portConfigured: Boolean,
    val tokenConfigured: Boolean,
    val bindingIdConfigured: Boolean,
    val hint: String,
) {
    /** Human-readable "key: value" lines; the hint is not included. */
    fun toDetailLines(): List<String> {
        // The port shows "(not set)" whenever portConfigured is false, even if port holds a
        // nonzero value.
        val lines = mutableListOf(
            "phase: $phase",
            "cause: $cause",
            "host: ${host.ifEmpty { "(not set)" }}",
            "port: ${if (portConfigured) port.toString() else "(not set)"}",
        )
        // Null fields are left out entirely instead of being printed as "null".
        target?.let { lines += "target: $it" }
        httpStatus?.let { lines += "httpStatus: $it" }
        exceptionClass?.let { lines += "exceptionClass: $it" }
        exceptionMessage?.let { lines += "exceptionMessage: $it" }
        lines +=
            listOf(
                "gatewayInstalled: $gatewayInstalled",
                "hostConfigured: $hostConfigured",
                "portConfigured: $portConfigured",
                "tokenConfigured: $tokenConfigured",
                "bindingIdConfigured: $bindingIdConfigured",
            )
        return lines
    }

    fun toJson(): JSONObject {
        // Unlike toDetailLines, host and port are always written raw (possibly "" or 0), and the
        // hint is included.
        val json = JSONObject().put("phase", phase).put("cause", cause).put("host", host).put("port", port)
        target?.let { json.put("target", it) }
        httpStatus?.let { json.put("httpStatus", it) }
        exceptionClass?.let { json.put("exceptionClass", it) }
        exceptionMessage?.let { json.put("exceptionMessage", it) }
        return json
            .put("gatewayInstalled", gatewayInstalled)
            .put("hostConfigured", hostConfigured)
            .put("portConfigured", portConfigured)
            .put("tokenConfigured", tokenConfigured)
            .put("bindingIdConfigured", bindingIdConfigured)
            .put("hint", hint)
    }

    companion object {
        const val PHASE_INSTALL_CHECK = "install_check"
        const val PHASE_PROBE = "probe"
        const val PHASE_SUBMIT = "submit"

        const val CAUSE_PACKAGE_ABSENT = "package_absent"
        const val CAUSE_HOST_NOT_LOOPBACK = "host_not_loopback"
        const val CAUSE_CONNECT_REFUSED = "connect_refused"
        const val CAUSE_TIMEOUT = "timeout"
        const val CAUSE_UNKNOWN_HOST = "unknown_host"
        const val CAUSE_HTTP_STATUS = "http_status"
        const val CAUSE_BAD_HEALTH_BODY = "bad_health_body"
        const val CAUSE_GATEWAY_REJECTED = "gateway_rejected"
        const val CAUSE_IO_ERROR = "io_error"
        const val CAUSE_UNSPECIFIED = "unspecified"

        // Length caps for free text and host values.
        const val MAX_TEXT_CHARS = 160
        const val MAX_HOST_CHARS = 64

        /**
         * Returns a length-capped, whitespace-collapsed copy of [value] (control characters squashed
         * to spaces, every non-blank entry of [secrets] replaced by "***"), or null when nothing
         * usable remains.
         */
        fun sanitizeDetailText(
            value: String?,
            secrets: List<String> = emptyList(),
        ): String? {
            if (value.isNullOrBlank()) return null
            var safe: String = value
            for (secret in secrets) {
                // Secrets are replaced before control characters and whitespace are rewritten, so
                // a secret containing spaces or control characters still matches the raw text.
                // Blank secrets are skipped because replacing "" would insert "***" between every
                // character.
                if (secret.isNotBlank()) safe = safe.replace(secret, "***")
            }
            safe = safe.map { if (it.isISOControl()) ' ' else it }.joinToString("")
            // The cap comes after redaction, so a cut can only shorten "***" and never leaves part
            // of an unmatched secret. For example, 200 characters of text come out as 160.
            safe = safe.replace("\\s+".toRegex(), " ").trim().take(MAX_TEXT_CHARS)
            // Input made only of control characters or whitespace ends up here as null, not "".
            return if (safe.isBlank()) null else safe
        }

        /** Squashes control characters to spaces, trims, and caps the host at [MAX_HOST_CHARS]. */
        fun sanitizeHost(value: String): String {
            // Unlike sanitizeDetailText, runs of whitespace are not collapsed, and blank input
            // returns "" rather than null.
            val safe = value.map { if (it.isISOControl()) ' ' else it }.joinToString("")
            return safe.trim().take(MAX_HOST_CHARS)
        }
    }
}

/** The four non-secret configuration flags the install-check/probe/submit diagnostics report. */
internal fun SmsGatewayConfig.detailBooleans(): Map<String, Boolean> =
    mapOf(
        "hostConfigured" to host.isNotBlank(),
        "portConfigured" to (port in 1..65535),
        "tokenConfigured" to bearerToken.isNotBlank(),
        "bindingIdConfigured" to relayBindingId.isNotBlank(),
    )

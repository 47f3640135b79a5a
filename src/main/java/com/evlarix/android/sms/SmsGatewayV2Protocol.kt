package com.evlarix.android.sms

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/** Protocol-version discriminator for the SMS v2 relay-facing surface. */
internal const val SMS_GATEWAY_PROTOCOL_VERSION_V2 = 2

internal const val SMS_GATEWAY_V2_JOBS_PATH = "/v2/sms/jobs"

/** Domain-separation tag for `operationId` derivation. */
private const val SMS_V2_DOMAIN = "evlarix-sms-v2"

/**
 * v2 wire `kind` markers: the submit kind, the response kind
 * `sms-send-result` and the result kind `sms-result`.
 */
const val KIND_SMS_SUBMIT: String = "sms-submit"
internal const val KIND_SMS_SEND_RESULT: String = "sms-send-result"
const val KIND_SMS_RESULT: String = "sms-result"

/** The result enum a send operation may report. `failed`/`timeout` carry an errorCode. */
const val SMS_RESULT_SENT: String = "sent"
const val SMS_RESULT_FAILED: String = "failed"
const val SMS_RESULT_TIMEOUT: String = "timeout"

internal val SMS_V2_GATEWAY_FAILURE_CODES: Set<String> = setOf(
    "invalid_request", "identity_mismatch", "consent_required", "expired",
    "rate_limited", "busy", "no_sim", "permission_denied", "carrier_rejected",
    "send_timeout", "idempotency_conflict", "pairing_required",
    "internal_unavailable", "unknown_operation", "recipient_opted_out",
)

/** Relay-owned failure reasons. */
internal val SMS_V2_RELAY_FAILURE_CODES: Set<String> = setOf(
    "gateway_not_installed", "gateway_unreachable",
    "gateway_bad_response", "gateway_unauthorized",
)

/** Closed v2 errorCode set: Gateway-owned values plus four relay-owned reasons. */
internal val SMS_V2_FAILURE_CODES: Set<String> =
    SMS_V2_GATEWAY_FAILURE_CODES + SMS_V2_RELAY_FAILURE_CODES

/** Aliases mapping older Gateway failure classes onto the v2 set. */
private val SMS_V2_FAILURE_CODE_ALIASES: Map<String, String> = mapOf(
    "service_unavailable" to "gateway_unreachable",
    "unauthorized" to "gateway_unauthorized",
    "invalid_destination" to "invalid_request",
    "invalid_message" to "invalid_request",
    "queue_full" to "busy",
    "carrier_unavailable" to "busy",
)

// Send budget: 10s default, 120s cap, 1ms decrement per grant.
internal const val SMS_BUDGET_DEFAULT_MS = 10_000L
internal const val SMS_BUDGET_MAX_MS = 120_000L
internal const val SMS_BUDGET_DECREMENT_MS = 1L

/** Clamp a wire budget into 0..120000 ms. */
internal fun clampSmsBudgetMs(budgetMs: Long): Long =
    budgetMs.coerceIn(0L, SMS_BUDGET_MAX_MS)

/** The budget granted onward: the received budget minus the decrement. */
internal fun grantSmsBudgetMs(receivedMs: Long): Long =
    receivedMs - SMS_BUDGET_DECREMENT_MS

/** Decimal-only sequence number of up to 19 digits, without leading zeros. */
private val V2_SEQUENCE = Regex("^(0|[1-9][0-9]{0,18})$")

/**
 * A valid v2 sequence is a decimal-only uint64 AND representable in the
 * Kotlin [Long] used for arithmetic. Null when the wire has the wrong shape
 * or its magnitude is above [Long.MAX_VALUE].
 */
internal fun smsSequenceWireOrNull(raw: String?): String? =
    if (raw != null && V2_SEQUENCE.matches(raw) && raw.toLongOrNull()?.let { it >= 0 } == true) {
        raw
    } else {
        null
    }

/** Coerce an arbitrary failure code into the closed v2 set before rendering. */
internal fun coerceSmsFailureCode(errorCode: String): String =
    if (errorCode in SMS_V2_FAILURE_CODES) {
        errorCode
    } else {
        // A code that is neither in the v2 set nor an alias falls back to internal_unavailable, so
        // rendered output stays within the closed set.
        SMS_V2_FAILURE_CODE_ALIASES[errorCode] ?: "internal_unavailable"
    }

/**
 * SHA-256 yields 32 bytes, and unpadded base64url of 32 bytes is exactly 43 characters, so every
 * derived id is "sms2_" plus 43 characters.
 */
internal val V2_OPERATION_ID: Regex = Regex("^sms2_[A-Za-z0-9_-]{43}$")
private val V2_FINGERPRINT: Regex = Regex("^sha256:[0-9a-f]{64}$")
private val V2_USERID: Regex = Regex("^[a-z0-9_-]{3,30}$")
private val V2_SENDER: Regex = Regex("^[a-z0-9_-]{3,30}$")
private val V2_CONSENT: Regex = Regex("^[A-Za-z0-9._:-]{8,128}$")
private val V2_ERROR: Regex = Regex("^[a-z][a-z0-9_]{1,63}$")
private val V2_RESULTS: Set<String> = setOf(SMS_RESULT_SENT, SMS_RESULT_FAILED, SMS_RESULT_TIMEOUT)
private val V2_SEND_RESULT_FIELDS: Set<String> = setOf(
    "kind", "v", "operationId", "sequenceNumber", "result", "errorCode",
    "parts", "partsSent", "replayed", "completedAt",
)

/**
 * The identity the relay verified the request against. The submit body must
 * name the SAME sender, key fingerprint, relay and binding; any mismatch is
 * `identity_mismatch`.
 */
data class SmsV2VerifiedIdentity(
    val senderUserid: String,
    val senderKeyFingerprint: String,
    val controllerInstanceId: String,
    val relayUserid: String,
    val relayBindingId: String,
    /** SHA-256 fingerprint of the pinned X25519 key. */
    val senderKeyPin: String,
)

/**
 * A parsed, fully-bound v2 submit body. [senderKeyFingerprint] is the
 * VERIFIED lowercase value, never a caller-supplied (un-normalized) form.
 */
data class SmsV2Submit(
    val operationId: String,
    val senderUserid: String,
    val senderKeyFingerprint: String,
    val controllerInstanceId: String,
    val sequenceNumberValue: Long,
    val sequenceNumberWire: String,
    val relayUserid: String,
    val relayBindingId: String,
    val destination: String,
    val message: String,
    val expiresAt: String,
    val purpose: String,
    val consentRef: String,
    val consentExpiresAt: String,
    val legacyJobId: String?,
    val probe: Boolean,
    val budgetGrantedMs: Long,
    val budgetReceived: Boolean,
)

/** Result of parsing a v2 submit body ([parseSmsV2Submit]). */
internal sealed interface SmsV2SubmitParse {
    data class Valid(val submit: SmsV2Submit) : SmsV2SubmitParse

    // sequenceWire and operationId are null when the body did not carry a
    // well-formed value for them.
    data class Invalid(
        val sequenceWire: String?,
        val errorCode: String,
        val operationId: String? = null,
    ) : SmsV2SubmitParse
}

/** One send result as carried by an `sms-send-result` body. */
data class SmsSendResult(
    val operationId: String,
    val sequenceNumber: String,
    val result: String,
    val errorCode: String?,
    val parts: Int,
    val partsSent: Int,
    val replayed: Boolean,
    val completedAt: String,
)

/**
 * Parse an `sms-send-result` body. Null unless the body has exactly the
 * expected fields with well-formed values; `sent` must carry no errorCode and
 * every other result must carry one.
 */
internal fun parseSmsSendResult(json: JSONObject): SmsSendResult? {
    /**
     * Set equality rejects both a missing field and any extra field, so errorCode must be present
     * even for `sent`, as JSON null.
     */
    if (json.keys().asSequence().toSet() != V2_SEND_RESULT_FIELDS) return null
    if (json.optString("kind") != KIND_SMS_SEND_RESULT || json.optInt("v", -1) != SMS_GATEWAY_PROTOCOL_VERSION_V2) {
        return null
    }
    val operationId = json.opt("operationId") as? String ?: return null
    val sequence = json.opt("sequenceNumber") as? String ?: return null
    val result = json.opt("result") as? String ?: return null
    val rawError = json.opt("errorCode")
    /**
     * An explicit JSON null means no error. Any non-string, non-null value rejects the whole body.
     */
    val error = if (rawError == JSONObject.NULL) null else rawError as? String ?: return null
    /**
     * Only a value the parser yields as Int passes this cast.
     */
    val parts = json.opt("parts") as? Int ?: return null
    val partsSent = json.opt("partsSent") as? Int ?: return null
    val replayed = json.opt("replayed") as? Boolean ?: return null
    val completedAt = json.opt("completedAt") as? String ?: return null
    if (!V2_OPERATION_ID.matches(operationId) || !V2_SEQUENCE.matches(sequence) ||
        sequence.toLongOrNull()?.let { it >= 0 } != true || result !in V2_RESULTS ||
        parts < 0 || partsSent < 0 || partsSent > parts || parseIso8601(completedAt) == null
    ) {
        return null
    }
    /**
     * `sent` and an absent errorCode must go together. Failed or timeout without a code, or sent
     * with one, is rejected.
     */
    if ((result == SMS_RESULT_SENT) != (error == null)) return null
    if (error != null && !V2_ERROR.matches(error)) return null
    return SmsSendResult(operationId, sequence, result, error, parts, partsSent, replayed, completedAt)
}

/** Serialize an `sms-result` body. */
@Throws(JSONException::class)
internal fun buildSmsResultPayload(
    operationId: String,
    sequenceNumberWire: String,
    result: String,
    errorCode: String?,
    observedAtMs: Long,
): String = JSONObject()
    .put("kind", KIND_SMS_RESULT)
    .put("v", SMS_GATEWAY_PROTOCOL_VERSION_V2)
    .put("operationId", operationId)
    .put("sequenceNumber", sequenceNumberWire)
    .put("result", result)
    .put("errorCode", errorCode ?: JSONObject.NULL)
    .put("observedAt", formatIso8601(observedAtMs))
    .toString()

/** The non-negative `v` of a JSON body, or null when absent or unparseable. */
internal fun payloadProtocolVersion(body: ByteArray): Int? =
    try {
        // The -1 default makes an absent, non-numeric or negative `v` read as null.
        JSONObject(String(body, Charsets.UTF_8)).optInt("v", -1).takeIf { it >= 0 }
    } catch (e: JSONException) {
        SmsDiagnostics.failure("v2 version probe", e)
        null
    }

/** The non-blank `kind` of a JSON body, or null when absent or unparseable. */
internal fun payloadKind(body: ByteArray): String? =
    try {
        JSONObject(String(body, Charsets.UTF_8)).optString("kind").takeIf { it.isNotBlank() }
    } catch (e: JSONException) {
        SmsDiagnostics.failure("v2 kind probe", e)
        null
    }

/** `sha256:` + lowercase hex SHA-256 of the raw X25519 pin. */
internal fun senderKeyFingerprint(x25519PinRaw: ByteArray): String {
    // The 0xff mask turns a negative byte into 0..255, so each byte prints as exactly two hex
    // digits. Locale.ROOT keeps the digits ASCII.
    val hex = MessageDigest.getInstance("SHA-256").digest(x25519PinRaw)
        .joinToString("") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xff) }
    return "sha256:$hex"
}

/**
 * Derive the operation id ([V2_OPERATION_ID]): `sms2_` + unpadded base64url of
 * SHA-256 over the NUL-joined domain tag and canonicalized inputs.
 */
@Throws(NoSuchAlgorithmException::class)
internal fun deriveSmsV2OperationId(
    senderUserid: String,
    senderKeyFingerprint: String,
    controllerInstanceId: String,
    sequenceNumberWire: String,
    relayUserid: String,
    relayBindingId: String,
): String = digestId(
    "sms2_",
    listOf(
        SMS_V2_DOMAIN,
        senderUserid.lowercase(Locale.ROOT),
        senderKeyFingerprint.lowercase(Locale.ROOT),
        UUID.fromString(controllerInstanceId).toString(),
        sequenceNumberWire,
        relayUserid.lowercase(Locale.ROOT),
        UUID.fromString(relayBindingId).toString(),
    ),
)

/**
 * Parse and bind a v2 submit body against the verified identity. Returns
 * [SmsV2SubmitParse.Invalid] with the matching error code; this never returns
 * `pairing_required`.
 */
@Throws(NoSuchAlgorithmException::class)
internal fun parseSmsV2Submit(
    body: ByteArray,
    nowMs: Long,
    verified: SmsV2VerifiedIdentity?,
): SmsV2SubmitParse {
    val json = try {
        // Bytes are decoded as UTF-8 before parsing. Any JSON syntax error is rejected with no
        // sequence or operation id to echo.
        JSONObject(body.toString(Charsets.UTF_8))
    } catch (e: JSONException) {
        // Malformed JSON carries no trustworthy sequence.
        SmsDiagnostics.failure("v2 submit parse", e)
        return SmsV2SubmitParse.Invalid(null, "invalid_request")
    }
    // Captured before any check so every later rejection can echo it. Only an absent or non-string
    // value becomes null here.
    val sequenceWire = json.opt("sequenceNumber") as? String
    // A claimed id is echoed only when its shape is valid, even if it later fails to match the
    // derived id.
    val claimedOperationId = (json.opt("operationId") as? String)
        ?.takeIf { V2_OPERATION_ID.matches(it) }
    fun invalid(code: String) = SmsV2SubmitParse.Invalid(sequenceWire, code, claimedOperationId)

    // Kind and version are checked before identity, so a foreign body is invalid_request, not
    // identity_mismatch.
    if (json.optString("kind") != KIND_SMS_SUBMIT || json.optInt("v", -1) != SMS_GATEWAY_PROTOCOL_VERSION_V2) {
        return invalid("invalid_request")
    }
    // Without a verified identity the request cannot be bound.
    if (verified == null) return invalid("identity_mismatch")
    // probe is read before the field-set check because it decides whether destination and message
    // are required or optional.
    val probeValue = json.opt("probe")
    val probe = when (probeValue) {
        // Absent or null means not a probe. Any non-boolean value is rejected.
        null, JSONObject.NULL -> false
        is Boolean -> probeValue
        else -> return invalid("invalid_request")
    }
    val budgetValue = json.opt("budgetMs")
    // Only integral JSON numbers are accepted. Absent or null means the default budget applies.
    val budgetWire = when (budgetValue) {
        null, JSONObject.NULL -> null
        is Int -> budgetValue.toLong()
        is Long -> budgetValue
        else -> return invalid("invalid_request")
    }
    val payloadFields = setOf("destination", "message")
    // In a probe, destination and message move from required to optional.
    val required = setOf("kind", "v", "operationId", "senderUserid",
        "senderKeyFingerprint", "controllerInstanceId", "sequenceNumber",
        "relayUserid", "relayBindingId", "expiresAt", "purpose",
        "consentRef", "consentExpiresAt") +
        if (probe) emptySet<String>() else payloadFields
    val optional = setOf("legacyJobId", "probe", "budgetMs") + if (probe) payloadFields else emptySet<String>()
    val keys = json.keys().asSequence().toSet()
    // Every required field must be present and no unknown field is allowed.
    if (!keys.containsAll(required) || keys.any { it !in required + optional }) {
        return invalid("invalid_request")
    }
    if (sequenceWire == null || !V2_SEQUENCE.matches(sequenceWire)) {
        return invalid("invalid_request")
    }
    // The pattern alone admits values above Long.MAX_VALUE, so this rejects them.
    val sequence = sequenceWire.toLongOrNull()?.takeIf { it >= 0 }
        ?: return invalid("invalid_request")
    // Lowercased before the pattern checks, so mixed-case wire values are accepted and compared
    // and hashed in one canonical form.
    val senderUserid = json.optString("senderUserid").lowercase(Locale.ROOT)
    val senderKey = json.optString("senderKeyFingerprint").lowercase(Locale.ROOT)
    val relayUserid = json.optString("relayUserid").lowercase(Locale.ROOT)
    // UUID.toString renders lowercase hex in standard grouping, so differently cased UUIDs compare
    // equal. Unparseable input is an identity failure, not a request error.
    val controllerId = canonicalUuid(json.optString("controllerInstanceId"))
        ?: return invalid("identity_mismatch")
    val relayBindingId = canonicalUuid(json.optString("relayBindingId"))
        ?: return invalid("identity_mismatch")
    if (!V2_SENDER.matches(senderUserid) || !V2_FINGERPRINT.matches(senderKey)
        || !V2_USERID.matches(relayUserid)
    ) {
        return invalid("identity_mismatch")
    }
    if (senderUserid != verified.senderUserid.lowercase(Locale.ROOT)) {
        return invalid("identity_mismatch")
    }
    if (senderKey != verified.senderKeyFingerprint.lowercase(Locale.ROOT)) {
        return invalid("identity_mismatch")
    }
    if (relayUserid != verified.relayUserid.lowercase(Locale.ROOT)) {
        return invalid("identity_mismatch")
    }
    if (relayBindingId != canonicalUuid(verified.relayBindingId)) {
        return invalid("identity_mismatch")
    }
    val operationId = json.optString("operationId")
    // Derived from the normalized values, so wire case differences cannot change the expected id.
    val expectedOperationId = deriveSmsV2OperationId(
        senderUserid, senderKey, controllerId, sequenceWire, relayUserid, relayBindingId)
    // Any gap between the claimed and derived ids means one of the bound inputs differs from what
    // was signed into the id.
    if (!V2_OPERATION_ID.matches(operationId) || operationId != expectedOperationId) {
        return invalid("identity_mismatch")
    }

    val destination = json.optString("destination")
    // An absent or null message becomes "", which only a probe accepts.
    val message = if (json.has("message") && !json.isNull("message")) json.optString("message") else ""
    // "+" then 8 to 15 digits with no leading zero. A probe may leave destination empty.
    if (!(probe && destination.isEmpty()) && !Regex("^\\+[1-9][0-9]{7,14}$").matches(destination)) {
        return invalid("invalid_request")
    }
    if (!(probe && message.isEmpty()) &&
        (message.isEmpty() || message.length > 1600 || message.toByteArray(Charsets.UTF_8).size > 6400)
    ) {
        return invalid("invalid_request")
    }
    val expiresAtMs = parseIso8601(json.optString("expiresAt"))
        ?: return invalid("invalid_request")
    // Expiry must be strictly in the future and at most 86,400,000 ms (24 h) ahead. An expiry
    // equal to nowMs counts as expired.
    if (expiresAtMs <= nowMs || expiresAtMs - nowMs > 86_400_000L) {
        return invalid("expired")
    }
    val purpose = json.optString("purpose")
    if (purpose !in setOf("transactional", "service")) {
        return invalid("invalid_request")
    }
    val consentRef = json.optString("consentRef")
    // An unparseable consent expiry is reported as consent_required, not invalid_request.
    val consentExpiresAtMs = parseIso8601(json.optString("consentExpiresAt"))
        ?: return invalid("consent_required")
    // Consent must still be valid now and must last at least as long as the job.
    if (!V2_CONSENT.matches(consentRef) || consentExpiresAtMs < expiresAtMs ||
        consentExpiresAtMs <= nowMs
    ) {
        return invalid("consent_required")
    }

    val legacyJobId = if (json.has("legacyJobId")) json.optString("legacyJobId") else null
    // For example, sender "abc" with sequence "42" must carry legacyJobId "abc:42".
    val expectedLegacy = "$senderUserid:$sequenceWire"
    if (legacyJobId != null && legacyJobId != expectedLegacy) {
        return invalid("idempotency_conflict")
    }

    return SmsV2SubmitParse.Valid(
        SmsV2Submit(
            operationId = operationId,
            senderUserid = senderUserid,
            senderKeyFingerprint = senderKey,
            controllerInstanceId = controllerId,
            sequenceNumberValue = sequence,
            sequenceNumberWire = sequenceWire,
            relayUserid = relayUserid,
            relayBindingId = relayBindingId,
            destination = destination,
            message = message,
            expiresAt = formatIso8601(expiresAtMs),
            purpose = purpose,
            consentRef = consentRef,
            consentExpiresAt = formatIso8601(consentExpiresAtMs),
            legacyJobId = legacyJobId,
            probe = probe,
            budgetGrantedMs = clampSmsBudgetMs(budgetWire ?: SMS_BUDGET_DEFAULT_MS),
            budgetReceived = budgetWire != null,
        ),
    )
}

private fun canonicalUuid(value: String): String? =
    try {
        UUID.fromString(value).toString()
    } catch (e: IllegalArgumentException) {
        null
    }

@Throws(NoSuchAlgorithmException::class)
private fun digestId(prefix: String, parts: List<String>): String {
    // The NUL separator keeps parts from running together, so ("ab", "c") and ("a", "bc") hash
    // differently.
    val joined = parts.joinToString("\u0000")
    val digest = MessageDigest.getInstance("SHA-256").digest(joined.toByteArray(Charsets.UTF_8))
    return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
}

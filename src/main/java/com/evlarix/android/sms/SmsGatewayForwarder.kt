package com.evlarix.android.sms

/**
 * Forwards a verified SMS bridge envelope to the local gateway and
 * produces the message-ack payload to send back — pure orchestration, no
 * Android objects.
 *
 * Trust enforcement: the envelope is decoded only after the HV signature
 * verified and the gate proved the sender eligible. Anything else is
 * dropped with a diagnostic reason and no ack at all. A verified,
 * authorised, malformed or expired request still gets an error ack.
 */
class SmsGatewayForwarder(
    private val poster: SmsGatewayPoster,
    private val gatewayInstalled: () -> Boolean = { true },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // The gate holds policy facts already established by the caller. The allowlist is passed to
    // isSmsSenderAllowed even when it is empty.
    data class Gate(
        val enabled: Boolean,
        val verifiedHV: Boolean,
        val isApprovedContact: Boolean,
        val isBlocked: Boolean,
        val allowedSenderUserids: List<String> = emptyList(),
    )

    // Only Ack produces a reply. Both Dropped variants carry local diagnostics and send nothing
    // back.
    sealed interface Outcome {
        data class Ack(
            val sequenceNumber: Long,
            val payloadJson: String,
            /** True when the local gateway reported the message as sent or accepted. */
            val ok: Boolean,
            /** Redacted single-line diagnostic. */
            val detail: String,
            /** Lifecycle operation_id (v2 only). */
            val operationId: String? = null,
            /** Lifecycle state, when known. */
            val state: String? = null,
        ) : Outcome

        /** Ingress dropped before we could ack (auth/policy failure). */
        data class Dropped(
            val diagnostic: SmsRejectionDiagnostic,
        ) : Outcome {
            /**
             * This is the same reason code that was passed to handleRejected.
             */
            val reason: String get() = diagnostic.reasonCode
        }

        /**
         * The payload passed the trust checks, but there was no usable
         * sequence number to acknowledge. The rejection stays local-only
         * diagnostic data.
         */
        data class DroppedNoSequence(
            val diagnostic: SmsRejectionDiagnostic,
        ) : Outcome {
            val reason: String get() = diagnostic.reasonCode
        }
    }

    /**
     * Runs the readiness probe for this request. Returns the failure
     * outcome when the gateway is not ready, null to proceed.
     */
    private fun probeFailure(
        config: SmsGatewayConfig,
    ): SmsGatewayProbeOutcome.Failed? =
        readinessProbe.run(config) as? SmsGatewayProbeOutcome.Failed

    // The probe shares the poster and install check with this forwarder, so both see the same
    // gateway.
    val readinessProbe = SmsGatewayProbe(poster, gatewayInstalled)

    private fun handleRejected(
        fromUserid: String,
        reason: String,
    ): Outcome.Dropped = Outcome.Dropped(SmsRejectionDiagnostic.of(reason, fromUserid))

    fun handle(
        body: ByteArray,
        fromUserid: String,
        gate: Gate,
        config: SmsGatewayConfig,
        /** Verified signed-payload identity (v2 only). */
        verifiedIdentity: SmsV2VerifiedIdentity? = null,
    ): Outcome {
        // The trust surface is evaluated BEFORE anything is decoded.
        val trustFailure = when {
            // The first failing check wins, so the allowlist is checked before the signature. A
            // sender that fails several checks reports only the earliest reason.
            !isSmsSenderAllowed(gate.allowedSenderUserids, fromUserid) -> "sender_not_allowed_userid"
            !gate.verifiedHV -> "unverified_signature"
            gate.isBlocked -> "sender_blocked"
            !gate.isApprovedContact -> "sender_not_approved_contact"
            else -> null
        }
        // Disabled forwarding is checked after trust is computed but before trust is enforced, so
        // every sender gets the reason "forwarding_disabled" here. The only exception is a trusted
        // sender on a device without the gateway app, who can still get an error ack.
        if (!gate.enabled) {
            // A trusted sender whose gateway app is not installed still gets
            // a failed ack for a well-formed request; untrusted senders get
            // nothing.
            if (trustFailure == null && !gatewayInstalled()) {
                val nowMs = clock()
                // A null result means no ack could be correlated, so the request falls through to
                // the plain "forwarding_disabled" drop.
                notInstalledAck(body, nowMs, verifiedIdentity, config)?.let { return it }
            }
            return handleRejected(fromUserid, "forwarding_disabled")
        }
        // Enabled-but-untrusted: no ack, only a bare reason code.
        if (trustFailure != null) {
            return handleRejected(fromUserid, trustFailure)
        }

        // The clock is read once per request, so expiry checks and every ack timestamp use the
        // same instant.
        val nowMs = clock()
        // Only version 2 takes the v2 parser. Every other version value goes to the v1 parser.
        val version = payloadProtocolVersion(body)
        if (version == SMS_GATEWAY_PROTOCOL_VERSION_V2) {
            when (val parsed = parseSmsV2Submit(body, nowMs, verifiedIdentity)) {
                is SmsV2SubmitParse.Invalid -> return v2Rejection(parsed, fromUserid, nowMs)
                is SmsV2SubmitParse.Valid -> return forwardV2(parsed.submit, config, nowMs)
            }
        }
        // A malformed v1 request is acked only when its sequence number could be recovered.
        // Otherwise it stays a local diagnostic.
        return when (val parsed = parseSmsSendPayload(body, nowMs)) {
            is SmsSendParse.Invalid ->
                parsed.sequenceNumber
                    ?.let { seq ->
                        Outcome.Ack(
                            sequenceNumber = seq,
                            payloadJson = buildSmsAckError(seq, parsed.errorCode, nowMs),
                            ok = false,
                            detail = "seq $seq rejected: ${parsed.errorCode}",
                        )
                    }
                    ?: Outcome.DroppedNoSequence(
                        SmsRejectionDiagnostic.of(parsed.errorCode, fromUserid, null),
                    )
            is SmsSendParse.Valid ->
                forward(parsed.request, fromUserid, config, nowMs)
        }
    }

    /**
     * Failed ack for a sender whose gateway app is not installed. A valid
     * v2 submit gets a correlated v2 failure; otherwise the ack needs a
     * recoverable sequence number, and without one nothing is sent.
     */
    private fun notInstalledAck(
        body: ByteArray,
        nowMs: Long,
        verifiedIdentity: SmsV2VerifiedIdentity?,
        config: SmsGatewayConfig,
    ): Outcome.Ack? {
        // Only a submit that parses as valid is answered with a v2 result.
        val v2 = validV2Submit(body, nowMs, verifiedIdentity)
        if (v2 != null) {
            // The destination is always redacted here because the probe flag is not consulted on
            // this path.
            return v2Failure(v2, "gateway_not_installed", nowMs, redactDestination(v2.destination))
        }
        // Otherwise fall back to the sequence number for ack correlation.
        val seq = recoverSequenceNumber(body, nowMs, verifiedIdentity) ?: return null
        return Outcome.Ack(
            sequenceNumber = seq,
            payloadJson = buildSmsAckError(
                sequenceNumber = seq,
                errorCode = "gateway_not_installed",
                timestampMs = nowMs,
                detail = SmsGatewayProbe.buildDetail(
                    config = config,
                    installed = false,
                    phase = "install_check",
                    failure = SmsGatewayHealthFailure("package_absent"),
                ),
            ),
            ok = false,
            detail = "seq $seq not forwarded: gateway_not_installed",
            state = "failed",
        )
    }

    private fun v2Rejection(
        parsed: SmsV2SubmitParse.Invalid,
        fromUserid: String,
        nowMs: Long,
    ): Outcome = when {
        // A known operation_id is enough to send a correlated v2 result. If the sequence is absent
        // or unusable, the payload carries "0" and the numeric sequence is 0.
        parsed.operationId != null ->
            // Correlated v2 result with the coerced failure code.
            parsed.operationId.let { operationId ->
                val sequenceWire = smsSequenceWireOrNull(parsed.sequenceWire) ?: "0"
                // Parsed separately from the wire string, so a wire value that is not a Long (for
                // example "12a") gives 0 here.
                val sequenceNumber = parsed.sequenceWire?.toLongOrNull() ?: 0L
                val code = coerceSmsFailureCode(parsed.errorCode)
                Outcome.Ack(
                    sequenceNumber = sequenceNumber,
                    payloadJson = buildSmsResultPayload(operationId, sequenceWire, SMS_RESULT_FAILED, code, nowMs),
                    ok = false,
                    detail = "seq $sequenceWire rejected: $code",
                    operationId = operationId,
                    state = SMS_RESULT_FAILED,
                )
            }
        // Without an operation_id, only a numeric wire sequence earns a v1-style error ack. A
        // non-numeric one is dropped like an uncorrelated request.
        parsed.sequenceWire != null ->
            parsed.sequenceWire.toLongOrNull()?.let { seq ->
                Outcome.Ack(
                    sequenceNumber = seq,
                    payloadJson = buildSmsAckError(seq, parsed.errorCode, nowMs),
                    ok = false,
                    detail = "seq $seq rejected: ${parsed.errorCode} (uncorrelated)",
                )
            } ?: uncorrelatedV2Rejection(parsed, fromUserid)
        // No usable correlation: dropped without an ack.
        else -> uncorrelatedV2Rejection(parsed, fromUserid)
    }

    private fun uncorrelatedV2Rejection(
        parsed: SmsV2SubmitParse.Invalid,
        fromUserid: String,
    ): Outcome = Outcome.DroppedNoSequence(
        SmsRejectionDiagnostic.of(parsed.errorCode, fromUserid, null),
    )

    /** Re-parses the body and returns the submit only if it is a valid v2 submit. */
    private fun validV2Submit(
        body: ByteArray,
        nowMs: Long,
        verifiedIdentity: SmsV2VerifiedIdentity?,
    ): SmsV2Submit? = if (payloadProtocolVersion(body) == SMS_GATEWAY_PROTOCOL_VERSION_V2) {
        (parseSmsV2Submit(body, nowMs, verifiedIdentity) as? SmsV2SubmitParse.Valid)?.submit
    } else {
        // This is also null for a v2 body that fails parsing, which sends the caller to sequence
        // recovery.
        null
    }

    /** Provenance-agnostic sequence recovery: ack *correlation* only. */
    private fun recoverSequenceNumber(
        body: ByteArray,
        nowMs: Long,
        verifiedIdentity: SmsV2VerifiedIdentity?,
    ): Long? = if (payloadProtocolVersion(body) == SMS_GATEWAY_PROTOCOL_VERSION_V2) {
        // The v2 body is parsed again here. An invalid submit still yields its wire sequence when
        // that parses as a Long.
        when (val parsed = parseSmsV2Submit(body, nowMs, verifiedIdentity)) {
            is SmsV2SubmitParse.Valid -> parsed.submit.sequenceNumberValue
            is SmsV2SubmitParse.Invalid -> parsed.sequenceWire?.toLongOrNull()
        }
    } else {
        when (val parsed = parseSmsSendPayload(body, nowMs)) {
            is SmsSendParse.Valid -> parsed.request.sequenceNumber
            is SmsSendParse.Invalid -> parsed.sequenceNumber
        }
    }

    /**
     * Lifecycle state stored with a v1 refusal: a missing gateway is
     * `failed`, every other refusal keeps `null`.
     */
    private fun ackLifecycleState(errorCode: String): String? = when (errorCode) {
        "gateway_not_installed" -> "failed"
        else -> null
    }

    /**
     * v2 forward: readiness probe, budget check, then a post whose
     * Completed answer must echo the submit's operation_id and sequence.
     * Any other answer is reported as a failed result.
     */
    private fun forwardV2(
        submit: SmsV2Submit,
        config: SmsGatewayConfig,
        nowMs: Long,
    ): Outcome {
        // Probes never reveal a destination.
        val redacted = if (submit.probe) "probe" else redactDestination(submit.destination)
        // The probe runs before the budget check, so a gateway that is not ready is reported even
        // when the budget is also exhausted.
        probeFailure(config)?.let { failed ->
            return v2Failure(submit, failed.errorCode, nowMs, redacted, failed.detail)
        }
        // An exhausted budget times out instead of being sent.
        val budgetMs = grantSmsBudgetMs(submit.budgetGrantedMs)
        // A granted budget of zero or less never reaches the poster. It is answered with result
        // and state "timeout".
        if (budgetMs <= 0L) {
            return v2Failure(submit, "send_timeout", nowMs, redacted, result = SMS_RESULT_TIMEOUT)
        }
        val job = SmsGatewayJob(
            jobId = submit.legacyJobId ?: "${submit.senderUserid}:${submit.sequenceNumberWire}",
            sequenceNumber = submit.sequenceNumberValue,
            destination = submit.destination,
            message = submit.message,
            expiresAtIso = submit.expiresAt,
            v2 = submit,
            // The granted budget is passed on only when the submit carried one.
            grantedBudgetMs = budgetMs.takeIf { submit.budgetReceived },
        )
        SmsDiagnostics.note(
            "forwarding op=${sanitizeOperationId(submit.operationId)} " +
                "seq=${submit.sequenceNumberWire} -> $redacted budget=${budgetMs}ms",
        )
        // For v2, only a Completed answer can succeed. Accepted has no operation_id or sequence to
        // check, so it is reported as gateway_bad_response.
        return when (val result = poster.post(config, job)) {
            is SmsGatewayPostResult.Completed -> {
                val completed = result.result
                // A confirmation naming another operation/sequence is
                // a protocol violation.
                if (
                    completed.operationId != submit.operationId ||
                    completed.sequenceNumber != submit.sequenceNumberWire
                ) {
                    return v2Failure(submit, "gateway_bad_response", nowMs, redacted)
                }
                // A null gateway error code stays null. Any other code is coerced into the allowed
                // failure codes before it goes on the wire.
                val errorCode = completed.errorCode?.let(::coerceSmsFailureCode)
                // Success follows the gateway's own "sent" result, and the lifecycle state is the
                // gateway's result string as given.
                Outcome.Ack(
                    sequenceNumber = submit.sequenceNumberValue,
                    payloadJson = buildSmsResultPayload(
                        operationId = completed.operationId,
                        sequenceNumberWire = completed.sequenceNumber,
                        result = completed.result,
                        errorCode = errorCode,
                        observedAtMs = nowMs,
                    ),
                    ok = completed.result == SMS_RESULT_SENT,
                    detail = "seq ${submit.sequenceNumberWire} -> $redacted (${completed.result})",
                    operationId = completed.operationId,
                    state = completed.result,
                )
            }
            is SmsGatewayPostResult.Accepted ->
                v2Failure(submit, "gateway_bad_response", nowMs, redacted)
            is SmsGatewayPostResult.Unreachable ->
                v2Failure(
                    submit,
                    result.errorCode,
                    nowMs,
                    redacted,
                    submitDetail(config, result.failure),
                )
            is SmsGatewayPostResult.Rejected ->
                v2Failure(
                    submit,
                    result.errorCode,
                    nowMs,
                    redacted,
                    submitDetail(config, result.failure),
                )
        }
    }

    /** Redacted evidence of a post-probe submit failure (never request data). */
    private fun submitDetail(
        config: SmsGatewayConfig,
        failure: SmsGatewayHealthFailure?,
    ): SmsFailureDetail? = failure?.let {
        // This is only reached after the readiness probe passed, so the endpoint is recorded as
        // reachable and the failing layer as "submit".
        SmsGatewayProbe.buildDetail(config, true, "submit", it)
    }

    private fun v2Failure(
        submit: SmsV2Submit,
        errorCode: String,
        nowMs: Long,
        redacted: String,
        detail: SmsFailureDetail? = null,
        result: String = SMS_RESULT_FAILED,
    ): Outcome.Ack {
        // The coerced code goes into the payload. The detail keeps the original in parentheses
        // when coercion changed it, so "x" coerced to "y" reads "y (x)".
        val code = coerceSmsFailureCode(errorCode)
        return Outcome.Ack(
            sequenceNumber = submit.sequenceNumberValue,
            payloadJson = buildSmsResultPayload(
                submit.operationId,
                submit.sequenceNumberWire,
                result,
                code,
                nowMs,
            ),
            ok = false,
            detail = "seq ${submit.sequenceNumberWire} -> $redacted $result: ${if (code == errorCode) code else "$code ($errorCode)"}",
            operationId = submit.operationId,
            state = result,
        )
    }

    private fun forward(
        request: SmsSendRequest,
        fromUserid: String,
        config: SmsGatewayConfig,
        nowMs: Long,
    ): Outcome {
        val job = SmsGatewayJob(
            jobId = smsJobId(fromUserid, request.sequenceNumber),
            sequenceNumber = request.sequenceNumber,
            destination = request.destination,
            message = request.message,
            expiresAtIso = formatIso8601(request.expiresAtMs),
            // v1 jobs carry no operation identity and no budget.
        )
        val redacted = redactDestination(request.destination)
        val seq = request.sequenceNumber
        // The probe failure is acked with the probe's own error code. Lifecycle state "failed" is
        // set only for gateway_not_installed.
        probeFailure(config)?.let { failed ->
            return Outcome.Ack(
                sequenceNumber = seq,
                payloadJson = buildSmsAckError(seq, failed.errorCode, nowMs, failed.detail),
                ok = false,
                detail = "seq $seq → $redacted not forwarded: ${failed.errorCode}",
                state = ackLifecycleState(failed.errorCode),
            )
        }
        // The v1 ack success depends only on the post's result type. Acceptance is final and is
        // not confirmed later.
        return when (val result = poster.post(config, job)) {
            // Acceptance by the gateway counts as success for v1.
            is SmsGatewayPostResult.Accepted -> Outcome.Ack(
                sequenceNumber = seq,
                payloadJson = buildSmsAckOk(seq, result.state, nowMs),
                ok = true,
                detail = "seq $seq → $redacted (${result.state})",
            )
            // A Completed body is not expected for a v1 job and is never correlated.
            is SmsGatewayPostResult.Completed -> Outcome.Ack(
                sequenceNumber = seq,
                payloadJson = buildSmsAckError(seq, "gateway_bad_response", nowMs),
                ok = false,
                detail = "seq $seq → $redacted failed: gateway_bad_response",
            )
            // A real post-probe submit failure keeps its redacted evidence.
            is SmsGatewayPostResult.Rejected -> Outcome.Ack(
                sequenceNumber = seq,
                payloadJson = buildSmsAckError(seq, result.errorCode, nowMs, submitDetail(config, result.failure)),
                ok = false,
                detail = "seq $seq → $redacted failed: ${result.errorCode}",
            )
            is SmsGatewayPostResult.Unreachable -> Outcome.Ack(
                sequenceNumber = seq,
                payloadJson = buildSmsAckError(seq, result.errorCode, nowMs, submitDetail(config, result.failure)),
                ok = false,
                detail = "seq $seq → $redacted failed: ${result.errorCode}",
            )
        }
    }
}

package com.evlarix.android.crypto

/**
 * Offer policy and transport glue for the TCAE-1 key exchange. Pure JVM; the
 * directory `lookupPeer` seam and the `postOffer` sender seam are injected so
 * the policy is unit-testable.
 *
 * A single peer directory lookup per attempt yields the peer's published RSA
 * key and their self-declared crypto features.
 *
 * Invariants guarded here:
 *  - offers fire only over an approved relationship;
 *  - never auto-pin a mismatched key — a capture against a pin is reported
 *    to the caller;
 *  - an inbound offer is answered only if we have not offered to that peer
 *    within the last hour.
 */
class KexNegotiator(
    private val selfUserid: String,
    private val ownRsaPrivatePem: String,
    private val ownX25519PublicRaw: ByteArray,
    private val pins: Tcae1PinStore,
    private val replay: Tcae1ReplayStore,
    val kexState: KexStateStore,
    val outbox: PendingOutbox,
    /** Peer directory lookup. null = can't resolve this peer at all. */
    private val lookupPeer: (String) -> PeerDirectoryEntry?,
    /** Sender seam: POST a kex_offer envelope to the transport. */
    private val postOffer: (toUserid: String, envelope: KexEnvelope, sentAtMs: Long) -> Unit,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Normalized once; a selfUserid that cannot be normalized fails construction.
    private val self = Tcae1.normalizeUserid(selfUserid)

    init {
        // X25519 public keys are always 32 bytes; any other size fails construction.
        require(ownX25519PublicRaw.size == Tcae1.X25519_KEY_BYTES) { "own X25519 public key must be 32 bytes" }
    }

    /**
     * The pin to verify a send against. null = no usable pin yet → wrap
     * unpinned, which is also exactly when to send an offer.
     */
    fun resolvePinnedForSend(peer: String): ByteArray? = pins.getRaw(peer)

    /**
     * Send a kex_offer to [peer] if the state machine allows it: no pin yet,
     * retry gate open, attempts budget not spent, and the peer is approved
     * on our side. `force` skips the pin check, the retry gate and the
     * attempt budget. Advances [KexPeerState] and returns the user-facing
     * status.
     */
    fun sendOffer(peer: String, force: Boolean = false): NegotiationStatus {
        // An unnormalizable peer is reported with the raw string, and no state is touched.
        val to = runCatching { Tcae1.normalizeUserid(peer) }.getOrElse {
            return NegotiationStatus.UnknownRecipient(peer)
        }

        // Already pinned: nothing to negotiate.
        if (!force && pins.getRaw(to) != null) return NegotiationStatus.AlreadyPinned(to)

        val state = kexState.state(to)

        // Retry gate: don't send before the scheduled retry.
        val now = nowMs()
        val retryLegal = state.nextRetryAtMs == null || now >= state.nextRetryAtMs
        // The retry gate is checked before the budget, so a spent budget reports Failed only after
        // the gate elapses, matching isTerminallyFailed.
        if (!force && !retryLegal) return NegotiationStatus.Negotiating(to)

        // Attempt budget: a terminal negotiation failure waits for retry-now.
        if (!force && isBudgetSpent(state)) return terminalFailure(to, state)

        // One directory lookup per attempt.
        val entry = try {
            lookupPeer(to)
        } catch (e: Exception) {
            val reason = shortReason(e)
            kexState.set(to, spendAttempt(state, now, error = "directory_lookup_failed: $reason"))
            return NegotiationStatus.DirectoryUnavailable(to, reason)
        }
        if (entry == null) {
            kexState.set(to, spendAttempt(state, now, error = "unknown_recipient"))
            return NegotiationStatus.UnknownRecipient(to)
        }

        // The feature flag and check time are persisted only through the later kexState.set calls.
        val withFeatures = state.copy(
            peerHasPublishedKey = entry.peerHasNewSoftware,
            peerCheckedAtMs = now,
        )

        // No approved relationship: say so and back off (acceptance is a
        // human action, not the machine's job).
        val peerRsaPem = entry.rsaPublicPem
            ?: return run {
                kexState.set(to, spendAttempt(withFeatures, now, error = "no_approved_connection"))
                NegotiationStatus.NeedsConnectionRequest(to)
            }

        // Approved but no RSA key: nothing to offer. The attempt is spent and
        // backed off; the outbox copy is dropped by the caller.
        if (peerRsaPem.isEmpty()) {
            kexState.set(to, spendAttempt(withFeatures, now, error = "peer_rsa_less_identity"))
            return NegotiationStatus.PeerHasNoRsaKey(to)
        }

        // Re-read after the directory lookup, so the offer's sent_at can be later than the now
        // used for the retry gate.
        val sentAt = nowMs()
        val built = try {
            Kex.buildOffer(
                selfUserid = self,
                peerUserid = to,
                sentAtMs = sentAt,
                ownX25519PublicRaw = ownX25519PublicRaw,
                ownRsaPrivatePem = ownRsaPrivatePem,
                peerRsaPublicPem = peerRsaPem,
            )
        } catch (e: Exception) {
            // An offer-build failure is recorded and backed off rather than
            // thrown, so one bad peer doesn't unwind a resume of the others.
            val reason = shortReason(e)
            kexState.set(to, spendAttempt(withFeatures, now, error = "offer_build_failed: $reason"))
            return NegotiationStatus.OfferUndeliverable(to, "could not build the offer: $reason")
        }

        // The attempt is counted and the 60 s retry is scheduled before posting, so a failed post
        // still spends the attempt and waits for the gate.
        val attempts = withFeatures.offerAttempts + 1
        kexState.set(
            to,
            withFeatures.copy(
                offerSentAtMs = sentAt,
                offerNonceB64 = Kex.encodeNonce(built.nonce),
                offerAttempts = attempts,
                nextRetryAtMs = sentAt + Kex.RETRY_INTERVAL_MS,
                lastError = null,
            ),
        )
        try {
            postOffer(to, built.envelope, sentAt)
            KexCounters.offersSent++
        } catch (e: Exception) {
            // No connectivity / transient failure: the attempt is already
            // spent and backed off above; the next resume retries.
            val reason = shortReason(e)
            // Re-read so the offer time, nonce and attempt count just written are kept; only
            // lastError is overwritten.
            kexState.set(to, kexState.state(to).copy(lastError = "offer_post_failed: $reason"))
            return NegotiationStatus.OfferUndeliverable(to, reason)
        }
        return NegotiationStatus.Negotiating(to)
    }

    // ---- client surface (see NegotiationStatus) ---------------------------

    /** The last recorded negotiation error for [peer], else null. */
    fun lastError(peer: String): String? = kexState.state(peer).lastError

    /** Epoch ms of the next automatic retry, null = none scheduled. */
    fun nextRetryAtMs(peer: String): Long? = kexState.state(peer).nextRetryAtMs

    /** The peer's last DIRECTORY self-declaration (display only). */
    fun peerHasPublishedKey(peer: String): Boolean? = kexState.state(peer).peerHasPublishedKey

    /** True once the automatic retry gate has elapsed (a resume would send). */
    fun isRetryDue(peer: String): Boolean {
        val next = kexState.state(peer).nextRetryAtMs ?: return true
        return nowMs() >= next
    }

    /**
     * Hold an outbound message for [peer] and resolve it once a key is pinned.
     * Enqueues it, runs [sendOffer], and maps the outcome to a status. A
     * catch-up AlreadyPinned fires [onPeerPinned] so the caller drains the
     * outbox; an unknown recipient, a missing connection or an RSA-less peer
     * drops the queued copy again.
     */
    fun holdAndNegotiate(peer: String, messageType: String, plaintext: ByteArray): NegotiationStatus {
        Kex.requireNotReservedMessageType(messageType)
        val to = runCatching { Tcae1.normalizeUserid(peer) }.getOrElse {
            return NegotiationStatus.UnknownRecipient(peer)
        }
        val entry = outbox.enqueue(PendingMessage.of(to, messageType, plaintext, nowMs()))
        val status = sendOffer(to)
        // AlreadyPinned keeps the queued copy and fires onPeerPinned so it drains; transient
        // outcomes keep it for a later resume. Only outcomes that cannot succeed remove it.
        when (status) {
            is NegotiationStatus.UnknownRecipient,
            is NegotiationStatus.NeedsConnectionRequest,
            is NegotiationStatus.PeerHasNoRsaKey -> outbox.remove(entry.id)
            is NegotiationStatus.AlreadyPinned -> {
                onPeerPinned?.invoke(to)
                return NegotiationStatus.Negotiating(to)
            }
            is NegotiationStatus.Negotiating,
            is NegotiationStatus.OfferUndeliverable,
            is NegotiationStatus.DirectoryUnavailable,
            is NegotiationStatus.Failed -> Unit
        }
        return status
    }

    // ---- attempt budget bookkeeping ---------------------------------------

    private fun spendAttempt(state: KexPeerState, now: Long, error: String) =
        state.copy(offerAttempts = state.offerAttempts + 1, nextRetryAtMs = now + Kex.RETRY_INTERVAL_MS, lastError = error)

    // The budget is 5 attempts, each followed by a 60,000 ms retry gate. After the fifth, unforced
    // sends report Failed until retryNow resets the count.
    private fun isBudgetSpent(state: KexPeerState) =
        state.offerAttempts >= Kex.MAX_OFFER_ATTEMPTS

    /** Classify a spent budget from the last recorded error (UI honesty). */
    private fun terminalFailure(peer: String, state: KexPeerState): NegotiationStatus.Failed {
        // A spent budget with no error means every offer posted but nothing answered, because a
        // successful post clears lastError. Any prefix not listed, such as
        // directory_lookup_failed, offer_post_failed, resume_failed or pin_mismatch, counts as
        // undeliverable.
        val cause = when {
            state.lastError == null -> NegotiationFailureCause.PEER_NO_ANSWER
            state.lastError.startsWith("unknown_recipient") ||
                state.lastError.startsWith("no_approved_connection") ||
                state.lastError.startsWith("peer_rsa_less_identity") ->
                NegotiationFailureCause.PEER_CANNOT_NEGOTIATE
            else -> NegotiationFailureCause.OFFER_UNDELIVERABLE
        }
        return NegotiationStatus.Failed(peer, cause, state.lastError, state.offerAttempts)
    }

    // ---- outbox fuel -------------------------------------------------------

    /** True when [peer] has no pin, its attempt budget is spent and its retry gate has elapsed. */
    fun isTerminallyFailed(peer: String): Boolean {
        if (pins.getRaw(peer) != null) return false
        val state = kexState.state(peer)
        return isBudgetSpent(state) && isRetryDue(peer)
    }

    fun failureFor(peer: String): NegotiationStatus.Failed? {
        if (!isTerminallyFailed(peer)) return null
        val to = runCatching { Tcae1.normalizeUserid(peer) }.getOrElse { peer }
        return terminalFailure(to, kexState.state(to))
    }

    /** Attempts left before the peer is terminally failed (0 = spent). */
    fun attemptsRemaining(peer: String): Int =
        (Kex.MAX_OFFER_ATTEMPTS - kexState.state(peer).offerAttempts).coerceAtLeast(0)

    /**
     * True once an offer has gone out unanswered for longer than an hour.
     * Display-only: the automatic retry already covers it; this just names
     * the case ("Taking longer than expected").
     */
    fun isStuck(peer: String): Boolean {
        val state = kexState.state(peer)
        val sentAt = state.offerSentAtMs ?: return false
        if (state.peerPinnedAtMs != null) return false
        // 3,600,000 ms is one hour. A pin landing clears the stuck case.
        return nowMs() - sentAt > Kex.STUCK_MS
    }

    /** Peers with held messages (outbox fuel). */
    fun waitingPeers(): List<String> = outbox.waitingPeers()

    /** Manually retry [peer] now — resets the attempt budget and throttle, re-offers. */
    fun retryNow(peer: String): NegotiationStatus {
        val to = runCatching { Tcae1.normalizeUserid(peer) }.getOrElse {
            return NegotiationStatus.UnknownRecipient(peer)
        }
        if (pins.getRaw(to) != null) {
            onPeerPinned?.invoke(to)
            return NegotiationStatus.AlreadyPinned(to)
        }
        // The reset happens before the forced send, so that send records offerAttempts = 1 and a
        // fresh 60 s gate.
        kexState.set(to, kexState.state(to).copy(offerAttempts = 0, nextRetryAtMs = null, lastError = null))
        return sendOffer(to, force = true)
    }

    /** Re-drive every peer with held messages. */
    fun resumePendingNegotiations(): Map<String, NegotiationStatus> =
        waitingPeers().associateWith { peer ->
            runCatching { resumeOne(peer) }.getOrElse { e ->
                val reason = shortReason(e)
                // runCatching catches any Throwable, keyed by the raw outbox peer, so one failure
                // cannot truncate the map.
                kexState.set(peer, kexState.state(peer).copy(lastError = "resume_failed: $reason"))
                NegotiationStatus.OfferUndeliverable(peer, reason)
            }
        }.also { results ->
            // resumeOne only sends when a retry is due; make sure every peer
            // whose budget isn't spent still has a retry scheduled.
            for (peer in results.keys) armRetryIfUnscheduled(peer)
        }

    /**
     * One peer's resume leg, isolated so [resumePendingNegotiations]'s
     * runCatching turns any escape from the negotiation machinery into a
     * single peer's OfferUndeliverable instead of a truncated map. A pin
     * that is already in place fires [onPeerPinned] so the queue drains.
     */
    private fun resumeOne(peer: String): NegotiationStatus {
        val to = runCatching { Tcae1.normalizeUserid(peer) }.getOrElse {
            return NegotiationStatus.UnknownRecipient(peer)
        }
        if (pins.getRaw(to) != null) {
            onPeerPinned?.invoke(to)
            return NegotiationStatus.AlreadyPinned(to)
        }
        // Not due yet: the state is left untouched so the scheduled gate stands.
        if (!isRetryDue(to)) return NegotiationStatus.Negotiating(to)
        return sendOffer(to)
    }

    /** Keep one pending recipient negotiating. */
    private fun armRetryIfUnscheduled(peer: String) {
        val state = kexState.state(peer)
        if (state.nextRetryAtMs != null) return
        // Budget-spent peers are left unscheduled, so they stay terminal until retryNow.
        if (isBudgetSpent(state)) return
        kexState.set(peer, state.copy(nextRetryAtMs = nowMs() + Kex.RETRY_INTERVAL_MS))
    }

    /**
     * Inbound activity from [peer]: if a pin is already in place, fire
     * [onPeerPinned]; otherwise, when messages are queued or an offer went
     * out before, run [sendOffer] (subject to the usual retry gate and
     * budget).
     */
    fun onInboundFromPeer(peer: String) {
        if (pins.getRaw(peer) != null) {
            onPeerPinned?.invoke(runCatching { Tcae1.normalizeUserid(peer) }.getOrElse { peer })
            return
        }
        // Prior activity counts as a reason to re-offer. sendOffer still applies the pin check,
        // retry gate and budget.
        if (outbox.pending(peer).isNotEmpty() || kexState.state(peer).offerSentAtMs != null) {
            sendOffer(peer)
        }
    }

    // ---- receive side -----------------------------------------------------

    /** Fires with the peer each time a pin lands — drain the outbox on it. */
    var onPeerPinned: ((peer: String) -> Unit)? = null

    /**
     * Full receive leg for one inbound kex envelope: the Kex.openOffer gates,
     * replay record, TOFU pin, answer if due, drain.
     */
    fun onInboundKex(
        envelope: KexEnvelope,
        transportMessageType: String?,
        fromUserid: String,
        toUserid: String,
        sentAtMs: Long,
    ): KexReceiveOutcome {
        // Counted for every inbound envelope, including ones dropped below.
        KexCounters.offersReceived++

        val accepted = try {
            // Look the SENDER up from the directory keyed on the labeled
            // fromUserid — the same lookup the offer policy uses. null =
            // unresolvable sender; the open step decides the drop.
            val senderRsaPem = lookupPeer(fromUserid)?.rsaPublicPem
            Kex.openOffer(
                envelope = envelope,
                transportMessageType = transportMessageType,
                transportFrom = fromUserid,
                transportTo = toUserid,
                transportSentAtMs = sentAtMs,
                selfUserid = self,
                ownRsaPrivatePem = ownRsaPrivatePem,
                peerRsaPublicPem = senderRsaPem,
                nowMs = nowMs(),
            )
        } catch (drop: KexDropError) {
            return KexReceiveOutcome.Dropped(drop.reason)
        }

        // Anti-replay: an already-seen nonce is dropped.
        if (replay.kexSeen(accepted.peer, accepted.nonce)) {
            KexCounters.count(KexDropReason.REPLAY)
            return KexReceiveOutcome.Dropped(KexDropReason.REPLAY)
        }

        // TOFU pin. A conflict is reported but the pin NEVER changes here.
        // The accepted offer's sent_at rides into the pin as the display date.
        try {
            // The pin's first-seen time is the sender's sent_at, not local time.
            pins.pinFirstUse(accepted.peer, accepted.peerPublicKeyRaw, pinnedAtMs = accepted.sentAtMs)
        } catch (alarm: PinMismatch) {
            kexState.set(accepted.peer, kexState.state(accepted.peer).copy(lastError = "pin_mismatch"))
            return KexReceiveOutcome.PinMismatchDetected(accepted.peer)
        }
        replay.kexCommit(accepted.peer, accepted.nonce, accepted.sentAtMs, nowMs())
        KexCounters.ok++

        kexState.set(
            accepted.peer,
            kexState.state(accepted.peer).copy(
                peerPinnedAtMs = accepted.sentAtMs, offerAttempts = 0, nextRetryAtMs = null, lastError = null,
            ),
        )

        // Answer unless we already offered to this peer within the last hour.
        val s = kexState.state(accepted.peer)
        val answeredRecently = s.offerSentAtMs != null && nowMs() - s.offerSentAtMs < Kex.OFFER_MIN_INTERVAL_MS
        // force is required because the pin was just stored, so a plain sendOffer would stop at
        // AlreadyPinned; force also skips the budget and retry gate. Example: offered 10 minutes
        // ago means no answer; offered 2 hours ago means answer now. The returned status is
        // ignored.
        if (!answeredRecently) sendOffer(accepted.peer, force = true)

        onPeerPinned?.invoke(accepted.peer)
        return KexReceiveOutcome.Pinned(accepted.peer)
    }

    /**
     * Audit a captured directory X25519 key against the pin for [peer]:
     * match ⇒ true; CONFLICT ⇒ false (report it, never auto-repin); no pin
     * ⇒ true, since there is nothing to audit against.
     */
    fun auditPin(peer: String, directoryX25519Raw: ByteArray): Boolean =
        try {
            // A NoSuchElementException here is taken to mean no pin is stored yet.
            pins.check(peer, directoryX25519Raw)
            true // pinned and matching
        } catch (alarm: PinMismatch) {
            false // capture suspicion — alarm, never reset
        } catch (_: NoSuchElementException) {
            true // no pin yet: nothing to audit against
        }
}

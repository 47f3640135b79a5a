package com.evlarix.android.crypto

/**
 * A human description of the key negotiation with a peer.  Distinguishes a
 * normal wait from a failed negotiation.
 */
sealed class NegotiationStatus {
    /** A key exchange is in progress — a normal, transient state. */
    data class Negotiating(val peer: String) : NegotiationStatus()
    /** Encryption with the peer is already set up. */
    data class AlreadyPinned(val peer: String) : NegotiationStatus()
    /** The recipient is not a Evlarix user. */
    data class UnknownRecipient(val peer: String) : NegotiationStatus()
    /** The user exists but their account has no signing key. */
    data class PeerHasNoRsaKey(val peer: String) : NegotiationStatus()
    /** An approved connection with the peer is required before messaging. */
    data class NeedsConnectionRequest(val peer: String) : NegotiationStatus()
    /** Local failure: the key-exchange message was not accepted. */
    data class OfferUndeliverable(val peer: String, val reason: String) : NegotiationStatus()
    /** Local failure: the directory could not be reached. */
    data class DirectoryUnavailable(val peer: String, val reason: String) : NegotiationStatus()
    /**
     * Terminal failure of the negotiation.
     *
     * [cause] identifies why the send was blocked so the user sees a tailored
     * explanation.
     *
     * - [NegotiationFailureCause.OFFER_UNDELIVERABLE] — the key-exchange
     *   message could not be delivered. [reason] carries the delivery detail.
     * - [NegotiationFailureCause.PEER_NO_ANSWER] — the peer has not answered.
     * - [NegotiationFailureCause.PEER_CANNOT_NEGOTIATE] — the peer cannot
     *   accept a key exchange.
     */
    data class Failed(
        val peer: String,
        val cause: NegotiationFailureCause,
        val reason: String?,
        val attempts: Int = Kex.MAX_OFFER_ATTEMPTS
    ) : NegotiationStatus()

    /** Either kind of failure: local or terminal. */
    val isFailure: Boolean get() = isLocalFailure || isTerminal

    /** A failure where our local key-exchange step didn't succeed. */
    val isLocalFailure: Boolean get() = this is OfferUndeliverable || this is DirectoryUnavailable

    /** A terminal failure of the negotiation. */
    val isTerminal: Boolean get() = this is Failed

    /** The user-facing description of this status. */
    fun userMessage(): String = when (this) {
        is Negotiating -> "Setting up encryption with $peer — your message will send automatically."
        is AlreadyPinned -> "Encryption with $peer is already set up."
        is NeedsConnectionRequest ->
            "You need an approved connection with $peer before you can message them."
        is UnknownRecipient ->
            "There is no Evlarix user called $peer."
        is PeerHasNoRsaKey ->
            "$peer can't set up encryption yet — their account has no signing key."
        is OfferUndeliverable ->
            "Couldn't set up encryption with $peer — the key-exchange message was not accepted ($reason).  " +
            "Your message is saved; tap Retry."
        is DirectoryUnavailable ->
            "Couldn't set up encryption with $peer — the directory could not be reached ($reason).  " +
            "Your message is saved; tap Retry."
        is Failed -> when (cause) {
            // No else branch: adding a NegotiationFailureCause constant won't compile until it
            // gets a message here. A null reason reads "no response"; e.g. Failed("bob",
            // OFFER_UNDELIVERABLE, null) shows "after 5 attempts … (server or network problem: no
            // response)", since attempts defaults to 5.
            NegotiationFailureCause.OFFER_UNDELIVERABLE ->
                "Encryption setup with $peer FAILED after $attempts attempts — " +
                "the key-exchange message could not be delivered (server or network problem: ${reason ?: "no response"}).  " +
                "Your message was NOT sent.  Tap Try again."
            // reason is never shown for this cause. Only peer and attempts appear in the text.
            NegotiationFailureCause.PEER_NO_ANSWER ->
                "Encryption setup with $peer FAILED after $attempts attempts — " +
                "$peer has not answered.  Their phone may be off, offline, or not yet updated.  " +
                "Your message was NOT sent.  Tap Try again."
            // Unlike the other two causes, this one shows neither attempts nor a "Tap Try again"
            // prompt. A null reason reads "not eligible".
            NegotiationFailureCause.PEER_CANNOT_NEGOTIATE ->
                "Encryption setup with $peer FAILED — $peer cannot accept a key exchange " +
                "(${reason ?: "not eligible"}).  Your message was NOT sent."
        }
    }

    /**
     * The phrase shown for held messages; while negotiating it says who we are
     * waiting for, otherwise it is the same as [userMessage].
     */
    fun waitingMessage(): String = when (this) {
        is Negotiating -> "Waiting for $peer to update — held messages will send automatically."
        else -> userMessage()
    }
}

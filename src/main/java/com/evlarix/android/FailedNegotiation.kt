package com.evlarix.android

import com.evlarix.android.crypto.NegotiationFailureCause

/** One escalated negotiation failure for a peer. */
data class FailedNegotiation(
    val peer: String,
    val queued: Int,
    val cause: NegotiationFailureCause,
    val message: String,
    val attempts: Int,
)

package com.evlarix.android.crypto

/** KexPeerState — per-peer KEX operational state. */
data class KexPeerState(
    val offerSentAtMs: Long? = null,
    // base64 of the outstanding offer's nonce
    val offerNonceB64: String? = null,
    val offerAttempts: Int = 0,
    val nextRetryAtMs: Long? = null,
    val peerPinnedAtMs: Long? = null,
    val peerHasPublishedKey: Boolean? = null,
    val peerCheckedAtMs: Long? = null,
    val lastError: String? = null,
)

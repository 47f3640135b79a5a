package com.evlarix.android

/** Someone's outbound messages waiting on a key negotiation with them. */
data class AwaitingNegotiation(
    /** Who the messages are for. */
    val peer: String,
    /** How many messages to them are queued. */
    val queued: Int,
    /** Whether the negotiation is stuck. */
    val stuck: Boolean,
    /** The negotiation failure message, if one is recorded. */
    val lastError: String? = null,
    /** Whether the peer has published a key; null when unknown. */
    val peerHasPublishedKey: Boolean? = null,
)

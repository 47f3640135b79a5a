package com.evlarix.android.crypto

/**
 * The peer's X25519 public (b64) and the time the send was planned.
 */
data class SendPlan(
    val peerX25519PublicB64: String,
    val sentAtMs: Long,
)

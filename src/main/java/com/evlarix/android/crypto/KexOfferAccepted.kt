package com.evlarix.android.crypto

/** A peer's accepted KEX offer: its X25519 public key, send time and offer nonce. */
class KexOfferAccepted(
    val peer: String,
    val peerPublicKeyRaw: ByteArray,
    val sentAtMs: Long,
    val nonce: ByteArray,
)

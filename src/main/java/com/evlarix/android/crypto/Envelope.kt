package com.evlarix.android.crypto

/**
 * Legacy hybrid envelope (pre-TCAE1): an RSA-wrapped AES key, the GCM iv and the
 * ciphertext, all base64. For inbound `tcae1`/`tcae1-kex` blurts the three text
 * fields are empty and only [cryptoFormat] is set.
 *
 * @property cryptoFormat the wire `cryptoFormat` token as received; null when absent.
 * @property suite the scheme label the producer stamped (HybridSigned writes `hybrid-signed`).
 */
data class Envelope(
    val wrappedKey: String,
    val iv: String,
    val ciphertext: String,
    val cryptoFormat: String? = null,
    val suite: String? = null,
)

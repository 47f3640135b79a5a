package com.evlarix.android.crypto

import org.bouncycastle.math.ec.rfc7748.X25519 as Rfc7748

/** RFC 7748 X25519 on raw 32-byte little-endian values, backed by Bouncy Castle. */
object X25519 {

    /** Public value `scalar · 9` (the scalar is clamped by the primitive). */
    fun scalarMultBase(scalar: ByteArray): ByteArray {
        require(scalar.size == Rfc7748.SCALAR_SIZE) { "X25519 scalar must be 32 bytes" }
        val out = ByteArray(Rfc7748.POINT_SIZE)
        Rfc7748.scalarMultBase(scalar, 0, out, 0)
        return out
    }

    /**
     * Shared secret `scalar · peerPublicRaw`. Throws [IllegalArgumentException] on
     * a wrong-size input or an all-zero result (a low-order peer point).
     */
    fun sharedSecret(scalar: ByteArray, peerPublicRaw: ByteArray): ByteArray {
        require(scalar.size == Rfc7748.SCALAR_SIZE) { "X25519 scalar must be 32 bytes" }
        require(peerPublicRaw.size == Rfc7748.POINT_SIZE) { "X25519 public key must be 32 bytes" }
        val out = ByteArray(Rfc7748.POINT_SIZE)
        // calculateAgreement reports false when the result is all zeros.
        require(Rfc7748.calculateAgreement(scalar, 0, peerPublicRaw, 0, out, 0)) {
            "X25519 shared secret is all zeros (low-order public key)"
        }
        return out
    }
}

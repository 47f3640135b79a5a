package com.evlarix.android.crypto

/** X25519 private key holding a copy of the 32-byte raw scalar. */
class X25519PrivateKey(raw: ByteArray) {
    /**
     * Copying detaches the scalar from the caller's array; the size is checked on the copy.
     */
    internal val scalar = raw.copyOf().also { require(it.size == Tcae1.X25519_KEY_BYTES) { "private key must be 32 bytes" } }

    /** Public value derived as scalar times the Curve25519 base point. */
    fun publicKey(): X25519PublicKey = X25519PublicKey(X25519.scalarMultBase(scalar))
}

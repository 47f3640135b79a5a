package com.evlarix.android.crypto

import java.security.SecureRandom

/** Canonical X25519 signed string: `x25519:<userid>:<tsMs>:<publicB64>`. */
fun canonicalX25519SignedString(userid: String, tsMs: Long, x25519PublicB64: String): String =
    "x25519:$userid:$tsMs:$x25519PublicB64"

/**
 * Returns the existing X25519 keypair, deriving a missing public key from the private scalar.
 * A fresh keypair is generated when the private key is absent.
 */
fun ensureX25519KeyMaterial(existingPrivateB64: String?, existingPublicB64: String?): X25519KeyMaterial {
    // An empty string counts as absent. A present private key is returned unchanged, and a stored
    // public value is returned as is, never checked against it.
    if (!existingPrivateB64.isNullOrEmpty()) {
        val publicB64 = if (existingPublicB64.isNullOrEmpty()) {
            // java.util.Base64 throws IllegalArgumentException on malformed input, so a corrupt
            // stored key fails here.
            val privateKey = Tcae1.loadPrivateKey(B64D.decode(existingPrivateB64))
            B64E.encodeToString(Tcae1.publicRawFromPrivate(privateKey))
        } else {
            existingPublicB64
        }
        return X25519KeyMaterial(privateB64 = existingPrivateB64, publicB64 = publicB64)
    }
    // Generate a new random private scalar and derive its raw public value.
    val privateRaw = ByteArray(Tcae1.X25519_KEY_BYTES).also { SecureRandom().nextBytes(it) }
    val privateKey = Tcae1.loadPrivateKey(privateRaw)
    val publicRaw = Tcae1.publicRawFromPrivate(privateKey)
    return X25519KeyMaterial(
        privateB64 = B64E.encodeToString(privateRaw),
        publicB64 = B64E.encodeToString(publicRaw),
    )
}

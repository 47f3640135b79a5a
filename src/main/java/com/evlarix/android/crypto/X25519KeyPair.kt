package com.evlarix.android.crypto

/** X25519 private and public key pair. */
class X25519KeyPair internal constructor(
    val privateKey: X25519PrivateKey,
    val publicKey: X25519PublicKey,
)

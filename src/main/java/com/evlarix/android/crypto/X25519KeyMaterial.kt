package com.evlarix.android.crypto

/**
 * X25519 keypair as Base64-encoded raw values: the 32-byte private scalar and the 32-byte
 * little-endian public value.
 */
data class X25519KeyMaterial(
    val privateB64: String,
    val publicB64: String,
)

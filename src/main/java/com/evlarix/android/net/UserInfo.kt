/*
 * Immutable user record; features defaults to empty and x25519Public to null.
 */
package com.evlarix.android.net

data class UserInfo(
    val userid: String,
    val handle: String,
    val publicKey: String?,
    val online: Boolean,
    val features: Set<String> = emptySet(),
    val x25519Public: String? = null,
)

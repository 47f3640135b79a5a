package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

/**
 * One local identity: a server registration together with its userid,
 * handle and keypair, plus the relationship sets that belong to it.
 */
data class StoredIdentity(
    val id: String,
    val label: String,
    val serverUrl: String,
    val userid: String,
    val handle: String,
    val publicKey: String,
    val privateKey: String,
    val dob: String?,
    val contactUserids: Set<String> = emptySet(),
    val parentUserids: Set<String> = emptySet(),
    val blockedUserids: Set<String> = emptySet(),
    val locationSharedWith: Set<String> = emptySet(),
    val locationOn: Boolean = false,
    // Optional X25519 keypair; null when this identity has none.
    val x25519Public: String? = null,
    val x25519Private: String? = null,
    // Null when the X25519 public key was never uploaded for this identity.
    val x25519UploadedAt: String? = null,
) {
    /**
     * Carries only the registration fields; id, label, serverUrl, the relationship sets and all
     * X25519 fields are left out.
     */
    fun toRegisteredUser(): RegisteredUser =
        RegisteredUser(userid, handle, publicKey, privateKey, dob)

    /**
     * Only the private key is checked, and an empty string counts as absent, so this can be true
     * while x25519PublicKeyB64() returns null.
     */
    fun hasX25519(): Boolean = !x25519Private.isNullOrEmpty()

    /** True once an upload time has been recorded for the X25519 key. */
    fun hasX25519Uploaded(): Boolean = !x25519UploadedAt.isNullOrEmpty()

    /** The stored X25519 public key, or null when it is missing or empty. */
    fun x25519PublicKeyB64(): String? = x25519Public?.takeIf { it.isNotEmpty() }
}

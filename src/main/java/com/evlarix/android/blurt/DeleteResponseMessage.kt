package com.evlarix.android.blurt

/**
 * Decoded `kind: "delete-response"` control payload.
 */
data class DeleteResponseMessage(
    val ts: Long,
    val msgId: String,
    val currentPubkeyFingerprint: String,
    val inResponseTo: String,
)

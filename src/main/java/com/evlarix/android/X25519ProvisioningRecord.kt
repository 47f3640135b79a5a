package com.evlarix.android

/** The persisted provisioning record. */
internal data class X25519ProvisioningRecord(
    val state: X25519State = X25519State.S0_UNPROVISIONED,
    val uploadAttemptedAtMs: Long? = null,
    val uploadedAtMs: Long? = null,
    val verifiedAtMs: Long? = null,
    val lastError: String? = null,
)

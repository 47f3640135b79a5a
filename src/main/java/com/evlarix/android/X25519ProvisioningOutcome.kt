package com.evlarix.android

/** The result of an [X25519ProvisioningMachine] sweep. */
internal data class X25519ProvisioningOutcome(
    val identity: StoredIdentity,
    val state: X25519State,
    val error: String? = null,
) {
    /**
     * True once this device's TCAE-1 key is (believed) bound server-side: S3, S4, or the S5
     * mismatch.
     */
    val canCommunicate: Boolean get() = state.canCommunicate
}

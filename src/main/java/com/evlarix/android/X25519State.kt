package com.evlarix.android

/**
 * The provisioning state of a device's TCAE-1 (X25519) key. Once bound (S3/S4, or the S5
 * mismatch) the device counts as able to communicate — see [X25519ProvisioningOutcome.canCommunicate].
 */
internal enum class X25519State(val code: String) {
    S0_UNPROVISIONED("S0"),
    S1_KEY_LOCAL("S1"),
    S2_UPLOAD_PENDING("S2"),
    S3_BOUND_UNVERIFIED("S3"),
    S4_BOUND_VERIFIED("S4"),
    S5_BINDING_MISMATCH("S5");

    /** True once the device's TCAE-1 key is (believed) bound server-side. */
    val canCommunicate: Boolean get() = this == S3_BOUND_UNVERIFIED || this == S4_BOUND_VERIFIED || this == S5_BINDING_MISMATCH

    companion object {
        fun fromCode(code: String?): X25519State = values().firstOrNull { it.code == code } ?: S0_UNPROVISIONED
    }
}

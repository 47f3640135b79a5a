package com.evlarix.android.crypto

/**
 * Typed drop reason for an inbound KEX **offer** that fails a receipt gate.
 * [PEER_RSA_UNAVAILABLE] is the unattributable case: no usable RSA public key
 * for the claimed sender.
 */
enum class KexDropReason {
    /**
     * Several reasons share one KexCounters bucket; any new reason needs a matching count()
     * branch.
     */
    TYPE_FORMAT_MISMATCH,
    NOT_ADDRESSED_TO_SELF,
    BAD_LENGTH,
    STALE,
    PEER_RSA_UNAVAILABLE,
    SIGNATURE_FAILURE,
    OAEP_FAILURE,
    MALFORMED_PAYLOAD,
    IDENTITY_MISMATCH,
    REPLAY,
}

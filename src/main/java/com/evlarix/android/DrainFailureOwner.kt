package com.evlarix.android

/** Who owns retrying an ACK that a drain couldn't release. */
enum class DrainFailureOwner {
    ACK_OUTBOX,
    KEX_PENDING,
    /**
     * Neither the ACK outbox nor KEX pending owns this retry.
     */
    NOBODY,
}

package com.evlarix.android.ack

/**
 * Recommended client-side action mapped onto a stable `error` token.
 * The wire `error` string is the source of truth; this enum is a
 * convenience layer.
 */
enum class NakAction {
    /** `recipient_unknown`: drop the contact locally; profile is stale. */
    REMOVE_STALE_CONTACT,

    /** `server_error` / `queue_full` with `retryEligible`: enqueue for retry. */
    ENQUEUE_FOR_RETRY,

    /** `malformed` / `auth_failed`, or a non-retryable error: surface to the caller. */
    THROW_TO_CALLER,

    /** Unrecognised token. */
    UNKNOWN
}

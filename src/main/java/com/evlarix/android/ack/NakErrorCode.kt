package com.evlarix.android.ack

/**
 * Stable `error` strings emitted on the wire. [NakResponse.error] stays
 * a free-form String; this object exposes the known tokens for switch
 * sites.
 */
object NakErrorCode {
    /**
     * These must match the server's tokens exactly, because action() compares them
     * case-sensitively.
     */
    const val RECIPIENT_UNKNOWN = "recipient_unknown"
    const val MALFORMED = "malformed"
    const val QUEUE_FULL = "queue_full"
    const val SERVER_ERROR = "server_error"
    const val AUTH_FAILED = "auth_failed"
}

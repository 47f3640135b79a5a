package com.evlarix.android.ack

/**
 * Parsed `{ok:false, error, ...}` server response from `send_message`.
 */
data class NakResponse(
    /** One of [NakErrorCode]; free-form so unknown tokens still parse. */
    val error: String,
    /** `true` when the client should enqueue and retry. */
    val retryEligible: Boolean,
    /** Suggested backoff window. Null when absent or not positive. */
    val retryAfterMs: Int? = null,
    /** Optional recipient snapshot; null when absent. */
    val recipientState: RecipientState? = null
) {
    /** Default action recommendation for this response. */
    fun action(): NakAction = when (error) {
        // recipient_unknown maps to removal whatever retryEligible says. Any token not listed
        // falls through to UNKNOWN.
        NakErrorCode.RECIPIENT_UNKNOWN -> NakAction.REMOVE_STALE_CONTACT
        // These codes are enqueued only when the server also set retryEligible; otherwise they go
        // to the caller.
        NakErrorCode.SERVER_ERROR, NakErrorCode.QUEUE_FULL ->
            if (retryEligible) NakAction.ENQUEUE_FOR_RETRY else NakAction.THROW_TO_CALLER
        NakErrorCode.MALFORMED, NakErrorCode.AUTH_FAILED -> NakAction.THROW_TO_CALLER
        else -> NakAction.UNKNOWN
    }
}

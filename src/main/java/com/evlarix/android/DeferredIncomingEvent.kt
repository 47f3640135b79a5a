package com.evlarix.android

// MARK: - Pure logic

/**
 * A decrypted pipeline event held in a pending buffer for replay-on-arrival.
 *
 * Carries the per-event tail (`audioFilePath` and `suggestRecipient`) so a replayed event is
 * routed the same way as the original.
 */
data class DeferredIncomingEvent(
    val senderUserid: String,
    val audioFilePath: String? = null,
    val suggestRecipient: Boolean = true,
    /**
     * The originating command's id for a selectable-text blurt, carried here so the replay
     * re-enqueues under the same id. Null for audio-only / non-blurt events.
     */
    val blurtId: String? = null,
)

package com.evlarix.android.blurt

/**
 * Payload cancelling an earlier options prompt.
 *
 * @property ts Time the cancellation was sent.
 * @property msgId Identifier of the prompt being cancelled.
 */
data class OptionsCancelMessage(
    val ts: Long,
    val msgId: String,
)

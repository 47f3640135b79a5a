package com.evlarix.android.blurt

/**
 * Payload of an options prompt.
 *
 * @property ts Time the prompt was sent.
 * @property msgId Identifier of the prompt, used to correlate a cancel.
 * @property text Prompt body.
 * @property options Ordered choice labels.
 * @property urgent Whether the prompt is marked urgent.
 */
data class OptionsPromptMessage(
    val ts: Long,
    val msgId: String,
    val text: String,
    val options: List<String>,
    val urgent: Boolean,
)

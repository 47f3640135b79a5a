package com.evlarix.android

import com.evlarix.android.blurt.OptionsPromptMessage

/**
 * UI model row for an inline options prompt. `respondedSelection` holds the
 * selection the prompt was answered with, if any.
 */
data class InlineOptionsPromptRow(
    val message: OptionsPromptMessage,
    val senderUserid: String,
    val senderHandle: String,
    val respondedSelection: String? = null,
    val respondedAtMs: Long? = null,
    val responseChangedAtMs: Long? = null,
    val cancelledAtMs: Long? = null,
)

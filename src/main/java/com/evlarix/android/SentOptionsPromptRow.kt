package com.evlarix.android

/** One interactive-prompt message this member sent. */
data class SentOptionsPromptRow(
    val msgId: String,
    val toUserid: String,
    val promptText: String,
    val options: List<String>,
    val tsMs: Long,
    val notifyOnChange: Boolean = true,
    val cancelledAtMs: Long? = null,
)

package com.evlarix.android.blurt

/**
 * Body of a text message. [group] is set when the message was sent to a group.
 */
data class TextMessage(
    val message: String,
    val ts: Long,
    val group: GroupDescriptor? = null,
)

/*
 * Carries a channel's content key with its id, name and timestamp.
 */
package com.evlarix.android.blurt

data class ChannelKeyMessage(
    val ts: Long,
    val channelId: String,
    val channelName: String,
    val contentKeyB64: String
)

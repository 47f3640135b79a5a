/*
 * Immutable invite record; channelName, channelVisibility and inviterHandle may be null, while the
 * ids and status are required.
 */
package com.evlarix.android.net

data class WireChannelInvite(
    val id: String,
    val channelId: String,
    val channelName: String?,
    val channelVisibility: String?,
    val inviter: String,
    val inviterHandle: String?,
    val invitee: String,
    val status: String,
)

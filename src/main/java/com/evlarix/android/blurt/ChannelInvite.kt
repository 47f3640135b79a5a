/*
 * Holds one channel invitation; ChannelFlows.isActionableInvite treats it as actionable only while
 * status is "pending".
 */
package com.evlarix.android.blurt

data class ChannelInvite(
    val id: String,
    val channelId: String,
    val channelName: String?,
    val channelVisibility: ChannelVisibility,
    val inviter: String,
    val inviterHandle: String?,
    val invitee: String,
    val status: String
)

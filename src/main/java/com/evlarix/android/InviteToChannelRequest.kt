package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

import org.json.JSONObject

/**
 * Invites [invitee] to the channel [channelId] on behalf of [identity] via
 * [EvlarixClient.inviteToChannel] and returns the server's response.
 */
internal suspend fun inviteToChannelRequest(
    model: EvlarixViewModel,
    channelId: String,
    identity: RegisteredUser,
    invitee: String,
): JSONObject = model.client.inviteToChannel(channelId, identity.userid, invitee)

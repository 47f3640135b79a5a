package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

/**
 * Removes [identity] from the channel [channelId] via
 * [EvlarixClient.removeChannelMember], acting as itself.
 */
internal suspend fun leaveChannelRequest(
    model: EvlarixViewModel,
    channelId: String,
    identity: RegisteredUser,
) {
    // The same userid is passed as both the acting user and the removed member.
    model.client.removeChannelMember(channelId, identity.userid, identity.userid)
}

/*
 * Loads the user's channels and channel invites with two sequential client calls; an exception
 * from either propagates and nothing is returned.
 */
package com.evlarix.android

import com.evlarix.android.net.RegisteredUser
import com.evlarix.android.net.WireChannel
import com.evlarix.android.net.WireChannelInvite

internal suspend fun refreshChannels(model: EvlarixViewModel, identity: RegisteredUser): Pair<List<WireChannel>, List<WireChannelInvite>> {
    val chans = model.client.listChannels(identity.userid)
    val invites = model.client.listChannelInvites(identity.userid)
    return chans to invites
}

package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

/** Lift the block the identity has placed on the given user. */
internal suspend fun EvlarixViewModel.removeBlockFor(identity: RegisteredUser, userid: String) {
    // The identity's userid goes first as the blocker, and the blocked user's userid goes second.
    client.removeBlock(identity.userid, userid)
}

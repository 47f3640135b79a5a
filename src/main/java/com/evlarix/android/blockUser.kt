/*
 * Blocks a target user by passing the identity's userid, then the target's, to the client.
 */
package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

/** Block [targetUserid] for this identity. */
internal suspend fun EvlarixViewModel.blockUser(
    identity: RegisteredUser,
    targetUserid: String,
) {
    client.addBlock(identity.userid, targetUserid)
}

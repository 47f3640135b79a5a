package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

/** Link [pid] as a parent of this identity. */
internal suspend fun EvlarixViewModel.addParentLink(identity: RegisteredUser, pid: String) {
    // Passes the identity's own userid first and pid second, both unchanged.
    client.addParentalLink(identity.userid, pid)
}

package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

/** Link [parentUserid] as a parent of this identity. */
internal suspend fun EvlarixViewModel.addParentLink(identity: RegisteredUser, parentUserid: String) {
    // Passes the identity's own userid first and parentUserid second, both unchanged.
    client.addParentalLink(identity.userid, parentUserid)
}

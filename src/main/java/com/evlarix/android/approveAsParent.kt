package com.evlarix.android

import com.evlarix.android.net.ConnectionRequest
import com.evlarix.android.net.RegisteredUser

/** Approve a connection request on behalf of a linked child. */
internal suspend fun EvlarixViewModel.approveAsParent(
    requestId: String,
    identity: RegisteredUser,
): ConnectionRequest {
    // The acting identity's userid is sent with requestId; the client's result is returned.
    return client.parentApproveConnection(requestId, identity.userid)
}

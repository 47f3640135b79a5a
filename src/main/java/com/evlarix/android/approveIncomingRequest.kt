/*
 * Approves an incoming request by passing its id and the approver's userid to the client,
 * returning the client's result.
 */
package com.evlarix.android

import com.evlarix.android.net.ConnectionRequest
import com.evlarix.android.net.RegisteredUser

/** Approve an incoming connection request. */
internal suspend fun EvlarixViewModel.approveIncomingRequest(
    requestId: String,
    identity: RegisteredUser,
): ConnectionRequest {
    return client.approveConnection(requestId, identity.userid)
}

/*
 * Cancels an outgoing request by sending its id and the identity's userid to the client.
 */
package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

/** Cancel an outgoing connection request. */
internal suspend fun EvlarixViewModel.cancelOutgoingRequest(
    requestId: String,
    identity: RegisteredUser,
) {
    client.cancelConnection(requestId, identity.userid)
}

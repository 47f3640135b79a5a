/*
 * Fetches incoming and outgoing connection requests with two sequential client calls, returned in
 * that order; a failure in either propagates to the caller.
 */
package com.evlarix.android

import com.evlarix.android.net.ConnectionRequest
import com.evlarix.android.net.RegisteredUser

internal suspend fun refreshRequests(model: EvlarixViewModel, identity: RegisteredUser): Pair<List<ConnectionRequest>, List<ConnectionRequest>> {
    val incoming = model.client.listConnectRequests(identity.userid, "incoming")
    val outgoing = model.client.listConnectRequests(identity.userid, "outgoing")
    return incoming to outgoing
}

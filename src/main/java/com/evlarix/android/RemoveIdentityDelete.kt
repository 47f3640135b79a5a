/*
 * Suspend block that asks the client to delete the stored identity, passing its user id and
 * private key, and returns the client's Boolean result.
 */
package com.evlarix.android

import com.evlarix.android.net.EvlarixClient
import kotlinx.coroutines.CoroutineScope

internal class RemoveIdentityDelete(
    private val outgoingClient: EvlarixClient,
    private val outgoing: StoredIdentity,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        outgoingClient.deleteIdentity(outgoing.userid, outgoing.privateKey)
}

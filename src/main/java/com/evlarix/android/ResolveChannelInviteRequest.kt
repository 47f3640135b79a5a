/*
 * Suspend block that passes inviteId, the identity's user id and the action string unchanged to
 * the client; the action is not checked here, and errors reach the caller.
 */
package com.evlarix.android

import com.evlarix.android.net.RegisteredUser
import kotlinx.coroutines.CoroutineScope

// Resolves a channel invite server-side with the given action.

internal class ResolveChannelInviteRequest(
    private val viewModel: EvlarixViewModel,
    private val inviteId: String,
    private val identity: RegisteredUser,
    private val action: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.client.resolveChannelInvite(inviteId, identity.userid, action)
    }
}

/*
 * Suspend block that rejects connection request requestId through the client's parent call, on
 * behalf of the identity's user id; errors reach the caller.
 */
package com.evlarix.android

import com.evlarix.android.net.RegisteredUser
import kotlinx.coroutines.CoroutineScope

internal class RejectAsParentRequest(
    private val viewModel: EvlarixViewModel,
    private val requestId: String,
    private val identity: RegisteredUser,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.client.parentRejectConnection(requestId, identity.userid)
    }
}

/*
 * Suspend block that removes the parental link between the identity's user id and parentUserid
 * through the view model's client; errors reach the caller.
 */
package com.evlarix.android

import com.evlarix.android.net.RegisteredUser
import kotlinx.coroutines.CoroutineScope

internal class RemoveParentLink(
    private val viewModel: EvlarixViewModel,
    private val identity: RegisteredUser,
    private val parentUserid: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.client.removeParentalLink(identity.userid, parentUserid)
    }
}

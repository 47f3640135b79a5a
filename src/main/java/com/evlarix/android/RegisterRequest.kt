/*
 * Suspend block that registers cleanUserid with cleanHandle and dobIso through the view model's
 * client and returns the RegisteredUser it gets back.
 */
package com.evlarix.android

import com.evlarix.android.net.RegisteredUser
import kotlinx.coroutines.CoroutineScope

internal class RegisterRequest(
    private val viewModel: EvlarixViewModel,
    private val cleanUserid: String,
    private val cleanHandle: String,
    private val dobIso: String,
) : suspend (CoroutineScope) -> RegisteredUser {
    override suspend fun invoke(scope: CoroutineScope): RegisteredUser =
        viewModel.client.register(cleanUserid, cleanHandle, dobIso)
}

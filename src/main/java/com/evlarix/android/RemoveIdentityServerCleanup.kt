/*
 * Runs the client's identity delete on the IO dispatcher and returns nothing, so the caller gets
 * no sign of success. Any exception is caught and logged with the user id, and the Boolean the
 * delete returns is dropped.
 */
package com.evlarix.android

import android.util.Log
import com.evlarix.android.net.EvlarixClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RemoveIdentityServerCleanup(
    private val outgoingClient: EvlarixClient,
    private val outgoing: StoredIdentity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { withContext(Dispatchers.IO) {
            outgoingClient.deleteIdentity(outgoing.userid, outgoing.privateKey)
        } }.onFailure {
            Log.w("EvlarixVM", "server-side delete for non-active ${outgoing.userid} failed: ${it.message}")
        }
    }
}

package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

/**
 * Compares the server's copy of [identity]'s block list with [UiState.blockedUserids].
 *
 * Every locally blocked user the server does not list is pushed to the server.
 * Returns the union of both lists when they differ, or `null` when they already match.
 */
@Suppress("TooGenericExceptionCaught") // a failed push is ignored; the rest still run.
internal suspend fun EvlarixViewModel.reconcileBlocksWith(identity: RegisteredUser): Set<String>? {
    val server = client.listBlocks(identity.userid).toSet()
    val current = _state.value.blockedUserids
    // Push local blocks the server is missing.
    for (gone in current - server) {
        try {
            client.addBlock(identity.userid, gone)
        } catch (_: Throwable) {
            // Ignored.
        }
    }
    // Example: server {a, c}, local {a, b}: b is pushed and {a, b, c} is returned, so server-only
    // blocks are kept.
    return if (server == current) null else current union server
}

/*
 * Looks up each listed identity's queue count on the IO dispatcher, one at a time, then replaces
 * the state's whole count map with the result.
 */
package com.evlarix.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshAllIdentityQueueCounts(model: EvlarixViewModel, identities: List<StoredIdentity>) {
    val counts = mutableMapOf<String, Int>()
    for (identity in identities) {
        // The active identity is not queried; its count is recorded as zero.
        if (identity.id == model._state.value.activeIdentityId) {
            counts[identity.id] = 0
            continue
        }
        // A failing lookup leaves that identity out of the map instead of recording zero.
        runCatching {
            withContext(Dispatchers.IO) {
                identityQueueCount(identity)
            }
        }.onSuccess { counts[identity.id] = it }
    }
    model._state.value = model._state.value.copy(identityQueueCounts = counts)
}

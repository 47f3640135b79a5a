package com.evlarix.android

import com.evlarix.android.net.EvlarixClient

/**
 * Each call builds a client for this identity's own serverUrl.
 */
private suspend fun StoredIdentity.queuedCount(): Int =
    EvlarixClient(serverUrl).getQueuedCount(userid)

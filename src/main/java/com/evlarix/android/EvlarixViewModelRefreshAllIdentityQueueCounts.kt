package com.evlarix.android

import com.evlarix.android.net.EvlarixClient

/**
 * Each call builds a client for this identity's own serverUrl.
 */
private suspend fun StoredIdentity.queuedCount(): Int =
    EvlarixClient(serverUrl).getQueuedCount(userid)

/** Blurts queued for [identity] on its own server and not yet fetched: its unread count. */
internal suspend fun identityQueueCount(identity: StoredIdentity): Int = identity.queuedCount()

package com.evlarix.android.net

/**
 * An account in the server's roster: opaque USERID, handle, a coarse online
 * flag and the feature flags the account advertised.
 */
data class DirectoryEntry(
    val userid: String,
    val handle: String,
    val online: Boolean,
    /**
     * Feature flags this peer advertised. Empty when none are known.
     */
    val features: Set<String> = emptySet(),
)

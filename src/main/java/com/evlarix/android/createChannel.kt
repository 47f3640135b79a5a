package com.evlarix.android

import com.evlarix.android.net.RegisteredUser
import com.evlarix.android.net.WireChannel

/** Create a channel named [clean] for this identity, private or public. */
internal suspend fun EvlarixViewModel.createChannel(
    identity: RegisteredUser,
    clean: String,
    isPrivate: Boolean,
): WireChannel {
    // Visibility goes out only as "private" or "public", chosen by isPrivate.
    return client.createChannel(
        identity.userid,
        clean,
        if (isPrivate) "private" else "public",
    )
}

package com.evlarix.android

import com.evlarix.android.net.RegisteredUser
import com.evlarix.android.net.WireChannel

/** Create a channel named [name] for this identity, private or public. */
internal suspend fun EvlarixViewModel.createChannel(
    identity: RegisteredUser,
    name: String,
    isPrivate: Boolean,
): WireChannel {
    // Visibility goes out only as "private" or "public", chosen by isPrivate.
    return client.createChannel(
        identity.userid,
        name,
        if (isPrivate) "private" else "public",
    )
}

/*
 * Encodes a channel key stamped with the current time and sends it as an encrypted blurt to one
 * user.
 */
package com.evlarix.android

import com.evlarix.android.blurt.StoredChannel
import com.evlarix.android.blurt.encodeChannelKey
import com.evlarix.android.net.EvlarixClient

/** Encodes the channel key payload and sends it encrypted to [userid]. */
internal suspend fun EvlarixViewModel.sendChannelKeyBlurt(
    channelId: String,
    channel: StoredChannel,
    keyB64: String,
    stored: StoredIdentity,
    userid: String,
): String {
    val plaintext =
        encodeChannelKey(
            System.currentTimeMillis(),
            channelId,
            channel.name,
            keyB64,
        )
    // The string from the send goes back to the caller unchanged.
    return sendEncryptedBlurt(stored, client, userid, plaintext)
}

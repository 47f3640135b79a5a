/*
 * Decrypts one inbound TCAE1 blurt for the local user. It passes the blurt's sender, recipient,
 * message type, timestamp, salt, mid, ciphertext and crypto format to Tcae1Messaging, together
 * with the pin and replay stores.
 */
package com.evlarix.android

import com.evlarix.android.crypto.Tcae1Messaging
import com.evlarix.android.crypto.Tcae1PinStore
import com.evlarix.android.crypto.Tcae1ReplayStore
import com.evlarix.android.net.IncomingBlurt

/** Decrypts an inbound TCAE1 blurt, capturing any failure in the result. */
internal suspend fun decryptTcae1Result(
    ownX25519PrivB64: String,
    selfUserid: String,
    blurt: IncomingBlurt,
    pins: Tcae1PinStore,
    replay: Tcae1ReplayStore,
): Result<ByteArray> =
    runCatching {
        // An exception thrown here becomes a failed Result instead of propagating. The last
        // argument always returns null.
        Tcae1Messaging.decryptInbound(
            ownX25519PrivB64,
            selfUserid,
            blurt.fromUserid,
            blurt.toUserid,
            blurt.messageType,
            blurt.sentAt,
            blurt.tcae1Salt,
            blurt.tcae1Mid,
            blurt.tcae1Ct,
            blurt.envelope.cryptoFormat,
            pins,
            replay,
            { null },
        )
    }

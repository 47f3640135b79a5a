package com.evlarix.android

import com.evlarix.android.crypto.PendingOutbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drains the outbound messages [PendingOutbox] has been holding for [peer]
 * once that peer's negotiation binds, sending each as a fresh encrypted message.
 *
 * Draining stops when the identity for [selfUserid] is gone or a send fails;
 * on a failure the messages returned by [kexDrainRequeue] are put back at the
 * front of [outbox] for a later attempt.
 */
internal suspend fun EvlarixViewModel.onPeerNegotiated(
    outbox: PendingOutbox,
    peer: String,
    selfUserid: String,
) {
    // takeAll removes the messages from the outbox, so any not requeued below are no longer held
    // there.
    val held = outbox.takeAll(peer)
    var sent = 0
    for ((i, msg) in held.withIndex()) {
        // The identity is looked up again before every send, so removing it mid-drain stops
        // further sends.
        val stored = _state.value.identities.firstOrNull { it.userid == selfUserid } ?: break
        try {
            sendEncryptedBlurt(stored, client, msg.peer, msg.payload(), msg.messageType)
        } catch (t: Throwable) {
            // Messages from the failed index onward are handed back by kexDrainRequeue.
            kexDrainRequeue(held, i, t).forEach(outbox::requeueFront)
            break
        }
        // Counts delivered messages; a failure at index 2 leaves sent at 2.
        sent = i + 1
    }
    // State is written on Main.
    withContext(Dispatchers.Main) {
        refreshAwaitingNegotiation(selfUserid)
        if (sent > 0) {
            _state.value = _state.value.copy(
                status = "Encryption set up with $peer — sent $sent held ${if (sent == 1) "message" else "messages"}",
            )
        }
    }
}

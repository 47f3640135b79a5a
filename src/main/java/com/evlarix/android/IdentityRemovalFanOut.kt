/*
 * Encrypts one payload separately for each contact of an identity and sends it, as a suspend block
 * a coroutine launcher can run. If the identity's X25519 private key is null or empty, it logs a
 * warning and sends nothing. Otherwise, for each contact, it looks up the peer, checks the peer's
 * X25519 key against the identity's pins, builds an envelope and sends it with type "voice".
 */
package com.evlarix.android

import android.util.Log
import com.evlarix.android.crypto.Tcae1Messaging
import com.evlarix.android.net.EvlarixClient
import kotlinx.coroutines.CoroutineScope

internal class IdentityRemovalFanOut(
    private val outgoing: StoredIdentity,
    private val viewModel: EvlarixViewModel,
    private val contactUserids: Set<String>,
    private val outgoingClient: EvlarixClient,
    private val plaintext: ByteArray,
) : suspend (CoroutineScope) -> Any {
    override suspend fun invoke(scope: CoroutineScope): Any {
        val ownX25519 = outgoing.x25519Private
        if (ownX25519.isNullOrEmpty()) {
            return Log.w(
                "EvlarixVM",
                "R-DC-002 fan-out skipped for ${outgoing.userid}: identity has no X25519 key, and there is no legacy format to fall back to",
            )
        }
        // Pins are read once, and the same set is used for the peer check and the envelope for
        // every contact.
        val pins = viewModel.tcae1PinsFor(outgoing.userid)
        // Each contact gets its own encrypted voice envelope; a failure
        // for one contact is logged and the loop goes on.
        for (contactUserid in contactUserids) {
            runCatching {
                val peer = outgoingClient.lookup(contactUserid, outgoing.userid)
                // A contact the lookup does not return, or one with no public key, is skipped
                // without any log line.
                if (peer != null && peer.publicKey != null) {
                    val peerX = Tcae1Messaging.requirePeerCutOver(contactUserid, peer.x25519Public, pins)
                    // The one timestamp goes into both the envelope and the send call, so the two
                    // always match.
                    val sentAt = System.currentTimeMillis()
                    val envelope = Tcae1Messaging.buildSendEnvelope(
                        ownX25519, outgoing.userid, contactUserid, peerX, "voice", sentAt, plaintext, pins,
                    )
                    outgoingClient.sendTcae1Blurt(
                        fromUserid = outgoing.userid,
                        toUserid = contactUserid,
                        envelope = envelope,
                        sentAtMs = sentAt,
                        messageType = "voice",
                    )
                }
            }.onFailure {
                Log.w("EvlarixVM", "R-DC-002 fan-out to $contactUserid failed: ${it.message}")
            }
        }
        return Unit
    }
}

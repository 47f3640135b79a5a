package com.evlarix.android

import android.util.Log

import com.evlarix.android.crypto.Kex
import com.evlarix.android.crypto.KexOfferFailedException
import com.evlarix.android.crypto.KexPendingException
import com.evlarix.android.crypto.NegotiationStatus
import com.evlarix.android.crypto.PeerNotCutOverError
import com.evlarix.android.crypto.SelfNotCutOverError
import com.evlarix.android.crypto.Tcae1Messaging
import com.evlarix.android.crypto.planSend
import com.evlarix.android.net.BlurtNakException
import com.evlarix.android.net.RecipientGoneException
import com.evlarix.android.net.EvlarixClient

import java.util.Base64

/**
 * The blocking network body of [EvlarixViewModel.sendEncryptedBlurt], factored out of the
 * ViewModel: provisions the identity, then either sends to a pinned recipient or holds the
 * blurt while a key negotiation with an unpinned recipient runs.
 */
internal fun EvlarixViewModel.sendEncryptedBlurtAttempt(
    messageType: String,
    stored: StoredIdentity,
    toUserid: String,
    plaintext: ByteArray,
    client: EvlarixClient,
): String {
    // Reserved control-message types are never valid here.
    Kex.requireNotReservedMessageType(messageType)
    // Provisioning runs first, so pins and negotiation are keyed by the provisioned identity's
    // userid.
    val self = driveProvisioning(stored).identity

    // Recipient identity pin; without one a key negotiation has to run first.
    val pins = tcae1PinsFor(self.userid)
    val pinnedRaw = pins.getRaw(toUserid)
    // Every path in this branch throws, Negotiating and AlreadyPinned included, so an unpinned
    // send never reaches the envelope build and the blurt stays with the negotiator.
    if (pinnedRaw == null) {
        val negotiator = kexNegotiatorFor(self)
            // Without a negotiator this device can't make the offer yet.
            ?: throw SelfNotCutOverError(
                "This device needs to finish updating before it can send - " +
                    "message not sent."
            )
        // The blurt is held while the negotiation runs.
        val status = negotiator.holdAndNegotiate(
            toUserid, messageType, plaintext,
        )
        // Refreshed before the status is inspected, so the awaiting state updates even when the
        // status below throws.
        refreshAwaitingNegotiation(self.userid)
        when (status) {
            is NegotiationStatus.UnknownRecipient -> throw RecipientGoneException(toUserid)
            is NegotiationStatus.NeedsConnectionRequest ->
                error("not connected to $toUserid — request connection first")
            is NegotiationStatus.PeerHasNoRsaKey -> throw PeerNotCutOverError(status.userMessage())
            // The offer couldn't go out: non-retriable.
            is NegotiationStatus.OfferUndeliverable, is NegotiationStatus.DirectoryUnavailable -> {
                Log.w(
                    "EvlarixKex", "KEX negotiation with $toUserid FAILED on our side: " +
                        status.userMessage() + " [lastError=${negotiator.lastError(toUserid)}]",
                )
                throw KexOfferFailedException(toUserid, status.userMessage())
            }
            // A terminal handshake failure: non-retriable, same as an undeliverable offer.
            is NegotiationStatus.Failed -> {
                Log.w(
                    "EvlarixKex", "KEX negotiation with $toUserid is TERMINAL after " +
                        "${status.attempts} attempts (cause=${status.cause}): " +
                        status.userMessage() + " [lastError=${negotiator.lastError(toUserid)}]",
                )
                throw KexOfferFailedException(toUserid, status.userMessage())
            }
            is NegotiationStatus.Negotiating, is NegotiationStatus.AlreadyPinned ->
                throw KexPendingException(toUserid, status.userMessage())
        }
    }

    // pinnedRaw is non-null here because the unpinned branch above always throws.
    val plan = planSend(
        selfCutOver = true,
        selfHasLongTermKey = self.hasX25519() && self.hasX25519Uploaded(),
        kexHeldMessage = null,
        toUserid = toUserid,
        nowMs = System.currentTimeMillis(),
        pinnedRawB64 = Base64.getEncoder().encodeToString(pinnedRaw),
    )
    // The !! throws NullPointerException if the provisioned identity has no X25519 private key.
    val envelope = Tcae1Messaging.buildSendEnvelope(
        ownX25519PrivB64 = self.x25519Private!!,
        fromUserid = self.userid,
        toUserid = toUserid,
        peerX25519PublicB64 = plan.peerX25519PublicB64,
        messageType = messageType,
        sentAtMs = plan.sentAtMs,
        plaintext = plaintext,
        pins = pins,
    )
    // Only a NAK goes to the outbox; any other failure propagates with nothing enqueued.
    return try {
        client.sendTcae1Blurt(
            fromUserid = self.userid,
            toUserid = toUserid,
            envelope = envelope,
            sentAtMs = plan.sentAtMs,
            messageType = messageType,
        )
    } catch (e: BlurtNakException) {
        // Hand the exact built envelope to the durable outbox, then rethrow.
        enqueueTcae1OnNak(self.userid, toUserid, envelope, plan.sentAtMs, messageType, e)
        // Rethrown after enqueueing, so the caller still sees the NAK while the outbox keeps a
        // copy.
        throw e
    }
}

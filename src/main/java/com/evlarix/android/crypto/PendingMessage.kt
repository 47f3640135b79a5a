package com.evlarix.android.crypto

import java.util.Base64
import java.util.UUID

/**
 * One queued outbound application message.
 *
 * @property id           client-local uuid for this queued entry.
 * @property peer         peer userid.
 * @property messageType  the wire message_type (non-reserved).
 * @property payloadB64   base64(raw payload bytes).
 * @property enqueuedAtMs when it entered the outbox (for expiry + oldest-first).
 * @property reason       why it is waiting (operator-facing).
 * @property kexOfferSentAtMs null until the key_agreement_offer has been sent.
 * @property peerCheckedAtMs when the last presence/readiness probe ran.
 */
data class PendingMessage(
    val id: String,
    val peer: String,
    val messageType: String,
    val payloadB64: String,
    val enqueuedAtMs: Long,
    val reason: String = REASON_PEER_NOT_NEGOTIATED,
    val kexOfferSentAtMs: Long? = null,
    val peerCheckedAtMs: Long? = null,
) {
    /** The raw payload bytes. */
    fun payload(): ByteArray = Base64.getDecoder().decode(payloadB64)

    companion object {
        // Default reason; load() also falls back to it when a stored entry has no reason.
        const val REASON_PEER_NOT_NEGOTIATED = "peer_not_negotiated"

        // Each call gets a fresh random id, so enqueuing the same payload twice makes two distinct
        // entries; reason and both timestamps start at their defaults.
        fun of(
            peer: String,
            messageType: String,
            payload: ByteArray,
            enqueuedAtMs: Long,
            id: String = UUID.randomUUID().toString(),
        ): PendingMessage = PendingMessage(
            id = id,
            peer = peer,
            messageType = messageType,
            payloadB64 = Base64.getEncoder().encodeToString(payload),
            enqueuedAtMs = enqueuedAtMs,
        )
    }
}

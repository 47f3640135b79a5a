package com.evlarix.android.blurt

import android.util.Base64
import com.evlarix.android.antispam.AntiSpamStore
import com.evlarix.android.crypto.Hybrid
import java.security.MessageDigest
import java.security.PublicKey
import java.util.UUID

/**
 * Handles `kind: "delete-response"` control frames: decides whether one
 * should be sent and checks public-key fingerprints of inbound ones.
 */
object DeleteResponseHandler {

    /**
     * Decides whether a `delete-response` should be emitted back to the
     * sender.
     *
     * Rules of skip (any one is sufficient):
     *  1. Incoming blurt was itself `kind == "delete-response"` → no loop.
     *  2. The previous frame from this sender was a `delete-response` and the
     *     current one could not be decrypted.
     *  3. Within the response cooldown.
     *  4. Sender silenced.
     *
     * @return `Proceed(payload, msgId)` to actually send; the caller is
     *   responsible for the networking step. `Suppress(reason)` to abort.
     */
    fun decideSendDeleteResponse(
        antispam: AntiSpamStore,
        senderUserid: String,
        nowSeconds: Long,
        originalBlurtId: String,
        recipientCurrentPubkeyPem: String,
        inboundKindSniff: String?,
        lastSenderKind: String?,
    ): SendDecision {
        // Rule 1 — incoming was itself a delete-response (no loop).
        if (inboundKindSniff == KIND_DELETE_RESPONSE) {
            // Checked first, before any antispam lookup, so a delete-response can never trigger
            // another one.
            return SendDecision.Suppress("inbound is delete-response (no loop)")
        }
        // Rule 2 — previous frame was a delete-response, current one undecryptable.
        if (lastSenderKind == KIND_DELETE_RESPONSE && inboundKindSniff == null) {
            // A null sniff means the frame could not be decrypted; on its own it does not
            // suppress.
            return SendDecision.Suppress("previous frame was delete-response, current undecryptable")
        }
        // Rule 3 — cooldown.
        if (!antispam.canSendDeleteResponse(senderUserid, nowSeconds)) {
            // Cooldown comes before the silence check, so a sender in both states is reported as
            // cooldown.
            return SendDecision.Suppress("cooldown (5min hard cap active)")
        }
        // Rule 4 — silenced.
        if (antispam.isSilenced(senderUserid, nowSeconds)) {
            return SendDecision.Suppress("sender silenced (R-DC-004 active)")
        }

        // Eligible to send. Build the payload; the caller does the actual send.
        val fp = pubkeyFingerprint(recipientCurrentPubkeyPem)
        val msgId = UUID.randomUUID().toString()
        // Timestamp goes out in milliseconds: nowSeconds 1700 becomes ts 1700000.
        val payload = encodeDeleteResponse(
            ts = nowSeconds * 1000L,
            msgId = msgId,
            currentPubkeyFingerprint = fp,
            inResponseTo = originalBlurtId,
        )
        return SendDecision.Proceed(payload, msgId)
    }

    sealed class SendDecision {
        /**
         * Data-class equality compares payload by array identity, not by content.
         */
        data class Proceed(val payload: ByteArray, val msgId: String) : SendDecision()
        data class Suppress(val reason: String) : SendDecision()
    }

    /**
     * SHA-256 fingerprint of an SPKI-DER public key. Wire format = base64.
     *
     * Accepts a PEM string (`-----BEGIN PUBLIC KEY-----` ...); for an
     * already-parsed [PublicKey] use [pubkeyFingerprintFromKey].
     */
    fun pubkeyFingerprint(publicKeyPem: String): String {
        val der = pemToDer(publicKeyPem)
        // Hashing the DER bytes makes PEM line wrapping and header labels irrelevant.
        val digest = MessageDigest.getInstance("SHA-256").digest(der)
        // A 32-byte digest encodes to 44 characters; NO_WRAP keeps it on one line.
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    fun pubkeyFingerprintFromKey(key: PublicKey): String {
        // Matches pubkeyFingerprint for the same key when encoded returns SPKI DER.
        val digest = MessageDigest.getInstance("SHA-256").digest(key.encoded)
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    /**
     * Returns true if the fingerprint in [message] differs from the
     * fingerprint of the cached public key.
     */
    fun fingerprintMismatch(
        message: DeleteResponseMessage,
        cachedPubkeyPem: String,
    ): Boolean {
        val cachedFp = pubkeyFingerprint(cachedPubkeyPem)
        return message.currentPubkeyFingerprint != cachedFp
    }

    /**
     * Convert a PEM-encoded SPKI public key to its DER representation.
     * Strips BEGIN/END markers + whitespace, then base64-decodes.
     */
    private fun pemToDer(pem: String): ByteArray {
        val stripped = pem
            .replace(Regex("-----BEGIN [^-]+-----"), "")
            .replace(Regex("-----END [^-]+-----"), "")
            .replace(Regex("\\s"), "")
        // Malformed base64 makes decode throw IllegalArgumentException, which the fingerprint
        // functions do not catch.
        return Base64.decode(stripped, Base64.DEFAULT)
    }

    private fun fallbackParse(pem: String): PublicKey {
        return Hybrid.parsePublicKey(pem)
    }
}

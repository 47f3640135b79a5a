package com.evlarix.android.crypto

import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Key-exchange machine for the RESERVED `tcae1-kex` negotiation type. Pure and
 * I/O-free: composes the JCA `RSA/ECB/OAEPWithSHA-256AndMGF1Padding` and
 * `SHA256withRSA/PSS` (MGF1-SHA-256, 32-byte salt) primitives.
 *
 * The whole module is handed **values only** — envelopes, key material,
 * timestamps — and exposes [InboundRoute]; it never touches a service, the
 * network, or storage. Acting on an accepted offer is the caller's job.
 */
object Kex {

    /** Outer envelope version. */
    const val ENVELOPE_VERSION = 1

    /** RSA-2048 OAEP-SHA-256 ciphertext: always 256 bytes. */
    const val EK_BYTES = 256

    /** RSA-PSS signature: always 256 bytes for a 2048-bit key. */
    const val SIG_BYTES = 256

    /** OAEP-SHA-256 ceiling for a 2048-bit key: 256 − 64 − 2. */
    const val OAEP_MAX_PLAINTEXT = 190

    /** Plaintext-payload length bounds. */
    const val PAYLOAD_MIN_BYTES = 74
    /**
     * With the 68-byte fixed part, 74..128 is a combined normalized from+to length of 6..60; 128
     * stays below OAEP_MAX_PLAINTEXT (190).
     */
    const val PAYLOAD_MAX_BYTES = 128

    /** Expected plaintext payload length for one (from, to) pair: 68 + |from| + |to|. */
    const val PAYLOAD_FIXED_BYTES = 68

    /** Initiator nonce length. */
    const val NONCE_BYTES = 16

    /** RSA-PSS salt length. */
    const val PSS_SALT_BYTES = 32

    /** 5 min clock skew allowed for a future-dated `sent_at`. */
    const val FUTURE_MAX_MS: Long = 5 * 60 * 1000

    /** 30-day staleness cap on `sent_at`. */
    const val AGE_MAX_MS: Long = 30L * 24 * 60 * 60 * 1000

    /**
     * Durations in milliseconds: 3_600_000 is 1 h, 2_592_000_000 is 30 days (equal to AGE_MAX_MS),
     * 86_400_000 is 24 h, 60_000 is 1 min.
     */
    const val MAX_OFFER_ATTEMPTS = 5
    const val OFFER_MIN_INTERVAL_MS: Long = 3_600_000L
    const val OUTBOX_UNNEGOTIATED_TTL_MS: Long = 2_592_000_000L
    const val PIN_AUDIT_INTERVAL_MS: Long = 86_400_000L
    const val RETRY_INTERVAL_MS: Long = 60_000L
    const val STUCK_MS: Long = 3_600_000L
    const val VERIFY_INTERVAL_MS: Long = 86_400_000L

    /**
     * Shared generator; here it only fills the default initiator nonce in buildOffer.
     */
    private val random = SecureRandom()

    /** Process-global count of RSA **private-key** operations (OAEP unwrap).
     *  `@Volatile` so a reader on another thread observes the latest value.
     *  Read via [rsaPrivateKeyOperationCount]; reset via
     *  [resetRsaPrivateKeyOperationCount]. */
    @Volatile
    private var rsaPrivateOps: Long = 0L

    /** True when [messageType] is the reserved negotiation type. */
    fun isReservedMessageType(messageType: String?): Boolean =
        messageType != null && messageType.asciiLowercased() == "tcae1-kex"

    /**
     * Hard-assert that [messageType] carries no user content. Throws rather
     * than degrading to plaintext: the type route is checked, never content.
     */
    fun requireNotReservedMessageType(messageType: String?) {
        require(!isReservedMessageType(messageType)) {
            "'$messageType' is a RESERVED key-negotiation message type and cannot carry " +
                "user content (negotiation guardrail G7)"
        }
    }

    /**
     * Classify an inbound delivery off its cleartext routing fields. Reserved
     * type and `tcae1-kex` format route together or not at all; user content
     * must be an exact, case-sensitive `tcae1`.
     */
    fun routeInbound(messageType: String?, cryptoFormat: String?): InboundRoute {
        // Type matching folds only ASCII A–Z, so no locale or Unicode case mapping can make
        // another string match. Format matching stays exact.
        val typeIsKex = messageType != null && messageType.asciiLowercased() == "tcae1-kex"
        val formatIsKex = cryptoFormat == "tcae1-kex"
        if (typeIsKex && formatIsKex) return InboundRoute.KeyExchange
        // Exactly one side being kex is a mismatch. A kex type with format "tcae1" is dropped,
        // never delivered as a Message.
        if (typeIsKex != formatIsKex) return InboundRoute.DropTypeFormatMismatch
        return if (cryptoFormat == "tcae1") InboundRoute.Message else InboundRoute.DropNonTcae1
    }

    /**
     * An initiator action's result: the wire [envelope] plus the [nonce] used
     * to build it.
     */
    class BuiltOffer(val envelope: KexEnvelope, val nonce: ByteArray)

    /**
     * Build an initiator KEX envelope: embed [ownX25519PublicRaw], OAEP-encrypt
     * to the peer, sign the signing context, emit the outer object. [nonce]
     * defaults to 16 fresh random bytes.
     */
    fun buildOffer(
        selfUserid: String,
        peerUserid: String,
        sentAtMs: Long,
        ownX25519PublicRaw: ByteArray,
        ownRsaPrivatePem: String,
        peerRsaPublicPem: String,
        nonce: ByteArray = ByteArray(NONCE_BYTES).also { random.nextBytes(it) },
    ): BuiltOffer {
        // Normalized ids feed both the payload and the length check. A grammar failure propagates
        // here, while openOffer maps the same failure to a drop.
        val self = Tcae1.normalizeUserid(selfUserid)
        val peer = Tcae1.normalizeUserid(peerUserid)
        require(nonce.size == NONCE_BYTES) { "kex nonce must be $NONCE_BYTES bytes" }
        require(ownX25519PublicRaw.size == Tcae1.X25519_KEY_BYTES) { "own X25519 public key must be 32 bytes" }

        val payload = KexPayload.build(self, peer, sentAtMs, nonce, ownX25519PublicRaw)
        // Example: a 5-char self and a 7-char peer give 68 + 5 + 7 = 80 bytes.
        val expectedLen = PAYLOAD_FIXED_BYTES + self.length + peer.length
        check(payload.size == expectedLen) {
            "KEX payload is ${payload.size} bytes, expected $expectedLen"
        }
        // At 190 bytes the combined normalized from+to may be at most 122.
        check(payload.size <= OAEP_MAX_PLAINTEXT) {
            "KEX payload ${payload.size} B exceeds the RSA-2048 OAEP ceiling of $OAEP_MAX_PLAINTEXT B"
        }

        val ek = rsaOaepEncrypt(Hybrid.parsePublicKey(peerRsaPublicPem), payload)
        // A non-2048-bit peer key gives a different ciphertext size, so this fails before anything
        // is signed.
        check(ek.size == EK_BYTES) {
            "RSA-OAEP produced ${ek.size} bytes; the peer's key must be 2048-bit RSA"
        }

        // The signature covers ek, not the plaintext. The receiver can verify it before spending a
        // private-key decrypt.
        val signingContext = KexSigningContext.build(self, peer, sentAtMs, ek)
        val sig = rsaPssSign(Hybrid.parsePrivateKey(ownRsaPrivatePem), signingContext)
        check(sig.size == SIG_BYTES) { "RSA-PSS signature is ${sig.size} bytes; expected $SIG_BYTES" }

        return BuiltOffer(KexEnvelope(ek = ek, sig = sig), nonce)
    }

    /**
     * Open and fully verify an inbound KEX **offer**, each gate throwing a
     * typed [KexDropError]. Order: route → version/grammar → addressed-to-self
     * → length → range → peer-RSA-resolve → signature → OAEP-decrypt →
     * inner-identity-agrees.
     *
     * [transportMessageType]/[transportFrom]/[transportTo]/[transportSentAtMs]
     * are the inbound delivery's cleartext routing fields; the crypto format
     * is taken from [envelope]. [selfUserid] is this device's own userid;
     * [ownRsaPrivatePem] its PEM RSA private key. [peerRsaPublicPem] is the
     * sender's RSA public key, or null when unavailable. [nowMs] is "now" for
     * the staleness bound.
     *
     * Returns only after every gate passes.
     */
    fun openOffer(
        envelope: KexEnvelope,
        transportMessageType: String?,
        transportFrom: String,
        transportTo: String,
        transportSentAtMs: Long,
        selfUserid: String,
        ownRsaPrivatePem: String,
        peerRsaPublicPem: String?,
        nowMs: Long = System.currentTimeMillis(),
    ): KexOfferAccepted {
        // Gate 1 — route.
        if (routeInbound(transportMessageType, envelope.cryptoFormat) != InboundRoute.KeyExchange) {
            throw kexDrop(
                KexDropReason.TYPE_FORMAT_MISMATCH,
                "messageType/cryptoFormat are not both 'tcae1-kex'",
            )
        }

        // Gate 2 — envelope version and transport-level grammar.
        if (envelope.v != ENVELOPE_VERSION) {
            throw kexDrop(KexDropReason.MALFORMED_PAYLOAD, "kex envelope v != $ENVELOPE_VERSION")
        }
        // These are declared outside try so they stay definitely assigned afterwards. Only
        // IllegalArgumentException is converted, so a bad own userid is also reported as
        // MALFORMED_PAYLOAD.
        val selfNorm: String
        val fromNorm: String
        val toNorm: String
        try {
            selfNorm = Tcae1.normalizeUserid(selfUserid)
            fromNorm = Tcae1.normalizeUserid(transportFrom)
            toNorm = Tcae1.normalizeUserid(transportTo)
        } catch (e: IllegalArgumentException) {
            throw kexDrop(KexDropReason.MALFORMED_PAYLOAD, "transport userid failed the grammar")
        }

        // Gate 3 — addressed-to-self (cleartext).
        if (toNorm != selfNorm) {
            // Compared after normalization, so both sides use the same canonical form.
            throw kexDrop(KexDropReason.NOT_ADDRESSED_TO_SELF, "KEX offer not addressed to this device")
        }

        // Gate 4 — length.
        if (envelope.ek.size != EK_BYTES) {
            // Sizes are checked before any RSA operation runs on envelope bytes.
            throw kexDrop(
                KexDropReason.BAD_LENGTH,
                "ek is ${envelope.ek.size} bytes; exactly $EK_BYTES required",
            )
        }
        if (envelope.sig.size != SIG_BYTES) {
            throw kexDrop(
                KexDropReason.BAD_LENGTH,
                "sig is ${envelope.sig.size} bytes; exactly $SIG_BYTES required",
            )
        }

        // Gate 5 — staleness, judged on the cleartext sent_at (upper bound 2^53).
        if (transportSentAtMs < 0 || transportSentAtMs > KEX_SENT_AT_MAX) {
            // Both bounds are inclusive. 2^53 is the limit up to which every integer is exact in a
            // double.
            throw kexDrop(KexDropReason.STALE, "sent_at out of range (0 .. 2^53)")
        }
        // Strict comparison: exactly 5 min ahead passes, while 6 min ahead (360_000 > 300_000)
        // drops.
        if (transportSentAtMs - nowMs > FUTURE_MAX_MS) {
            throw kexDrop(KexDropReason.STALE, "KEX offer too far in the future")
        }
        // An offer exactly 30 days old still passes.
        if (nowMs - transportSentAtMs > AGE_MAX_MS) {
            throw kexDrop(KexDropReason.STALE, "KEX offer older than 30 days")
        }

        // Gate 6 — resolve the claimed sender's RSA public.
        if (peerRsaPublicPem.isNullOrEmpty()) {
            throw kexDrop(
                KexDropReason.PEER_RSA_UNAVAILABLE,
                "no RSA public key for the claimed sender — cannot attribute",
            )
        }
        // Any parse failure lands in the same bucket as an absent key.
        val peerRsa: PublicKey = try {
            Hybrid.parsePublicKey(peerRsaPublicPem)
        } catch (e: Exception) {
            throw kexDrop(KexDropReason.PEER_RSA_UNAVAILABLE, "peer RSA public key is unparseable")
        }

        // Gate 7 — verify the signature over the KEX signing context.
        val signingContext = KexSigningContext.build(fromNorm, toNorm, transportSentAtMs, envelope.ek)
        // The context is rebuilt from transport fields, so a signature made for another sender,
        // recipient or sent_at fails here. Verification precedes decryption, so only authenticated
        // ek reaches the private key.
        if (!rsaPssVerify(peerRsa, signingContext, envelope.sig)) {
            throw kexDrop(
                KexDropReason.SIGNATURE_FAILURE,
                "RSA-PSS verification failed over the KEX signing context",
            )
        }

        // Gate 8 — RSA-OAEP-decrypt ek with the RSA private key.
        val payload: ByteArray = try {
            // A failure to parse the own private key is also reported as OAEP_FAILURE. In that
            // case the counter does not move, since rsaOaepDecrypt is never entered.
            rsaOaepDecrypt(Hybrid.parsePrivateKey(ownRsaPrivatePem), envelope.ek)
        } catch (e: Exception) {
            throw kexDrop(
                KexDropReason.OAEP_FAILURE,
                "RSA-OAEP decrypt failed — the offer was encrypted to someone else",
            )
        }

        // Post-decrypt structural parse (before identity-compare).
        val parsed = KexPayload.parse(payload)

        // Gate 9 — the OAEP wrapper's inner from/to/sent_at must agree with the
        // cleartext routing fields it rode in on.
        if (parsed.from != fromNorm) {
            // This ties the inner X25519 key to the sender whose RSA signature was just checked.
            throw kexDrop(KexDropReason.IDENTITY_MISMATCH, "inner from_userid disagrees with the transport sender")
        }
        // selfNorm equals toNorm here because of gate 3.
        if (parsed.to != selfNorm) {
            throw kexDrop(KexDropReason.IDENTITY_MISMATCH, "inner to_userid is not this device")
        }
        if (parsed.sentAtMs != transportSentAtMs) {
            throw kexDrop(KexDropReason.IDENTITY_MISMATCH, "inner sent_at disagrees with the transport timestamp")
        }

        // peer is the normalized transport sender, which at this point equals the inner from.
        return KexOfferAccepted(
            peer = fromNorm,
            peerPublicKeyRaw = parsed.publicKeyRaw,
            sentAtMs = parsed.sentAtMs,
            nonce = parsed.nonce,
        )
    }

    /** Base64 form of a [nonce]. */
    internal fun encodeNonce(nonce: ByteArray): String = Base64.getEncoder().encodeToString(nonce)

    /**
     * Codes 65..90 are 'A'..'Z'; adding 32 gives 'a'..'z'. All other chars pass through unchanged.
     */
    private fun String.asciiLowercased(): String = buildString(length) {
        for (ch in this@asciiLowercased) append(
            if (ch.code in 65..90) (ch.code + 32).toChar() else ch,
        )
    }

    // MARK: - RSA-OAEP / RSA-PSS primitives

    /**
     * Number of RSA private-key operations counted by the KEX machine — the
     * OAEP-decrypt unwrap in [openOffer]. `@Volatile` read of a process-global.
     */
    internal fun rsaPrivateKeyOperationCount(): Long = rsaPrivateOps

    /** Reset the RSA private-key operation counter. */
    internal fun resetRsaPrivateKeyOperationCount() {
        rsaPrivateOps = 0
    }

    /**
     * An explicit spec pins MGF1 to SHA-256 on both ends. Without it a provider may default MGF1
     * to SHA-1, and the peer's decrypt would fail. DEFAULT is the empty OAEP label.
     */
    private fun oaepSpec(): OAEPParameterSpec = OAEPParameterSpec(
        "SHA-256",
        "MGF1",
        MGF1ParameterSpec.SHA256,
        PSource.PSpecified.DEFAULT,
    )

    private fun rsaOaepEncrypt(peerPublic: PublicKey, plaintext: ByteArray): ByteArray {
        val c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        c.init(Cipher.ENCRYPT_MODE, peerPublic, oaepSpec())
        return c.doFinal(plaintext)
    }

    private fun rsaOaepDecrypt(ownPrivate: PrivateKey, ek: ByteArray): ByteArray {
        // One RSA private-key op per offer open (OAEP-decrypt); counted
        // (see rsaPrivateKeyOperationCount).
        synchronized(this) { rsaPrivateOps += 1 }
        // Counted before doFinal, so a decrypt that throws still counts as one operation.
        val c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        c.init(Cipher.DECRYPT_MODE, ownPrivate, oaepSpec())
        return c.doFinal(ek)
    }

    /**
     * The RSA-PSS signature algorithm: tries the `SHA256withRSA/PSS` name
     * first, then falls back to `RSASSA-PSS`, applying the identical explicit
     * [PSSParameterSpec] on either.
     */
    private fun pssSignature(): Signature {
        // Both names need the same explicit parameters, and RSASSA-PSS cannot sign or verify until
        // setParameter is called.
        val signature = try {
            Signature.getInstance("SHA256withRSA/PSS")
        } catch (e: GeneralSecurityException) {
            Signature.getInstance("RSASSA-PSS")
        }
        // The explicit spec pins SHA-256, MGF1-SHA-256 and the 32-byte salt.
        signature.setParameter(
            PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSS_SALT_BYTES, 1),
        )
        return signature
    }

    private fun rsaPssSign(ownPrivate: PrivateKey, message: ByteArray): ByteArray {
        val s = pssSignature()
        s.initSign(ownPrivate)
        s.update(message)
        return s.sign()
    }

    private fun rsaPssVerify(peerPublic: PublicKey, message: ByteArray, signature: ByteArray): Boolean {
        return try {
            val s = pssSignature()
            s.initVerify(peerPublic)
            s.update(message)
            s.verify(signature)
        } catch (e: GeneralSecurityException) {
            // A malformed/garbage signature is a verification failure, not a crash.
            false
        }
    }
}

// ---- Wire format constants --------------------------------------------
const val KEX_FORMAT_TOKEN = "tcae1-kex"
const val KEX_MESSAGE_TYPE = "tcae1-kex"
internal const val KEX_PAYLOAD_VERSION = 1
internal const val KEX_SIG_VERSION = 1
/**
 * 2^53 is the largest integer a JSON number (IEEE double) holds exactly.
 */
internal const val KEX_SENT_AT_MAX = 9007199254740992L // 2^53

internal val KEX_PAYLOAD_MAGIC = "TCAE1-KEX".toByteArray(Charsets.US_ASCII)
internal val KEX_SIG_MAGIC = "TCAE1-KEX-SIG".toByteArray(Charsets.US_ASCII)

/** Counts the drop reason and builds the matching error. */
internal fun kexDrop(reason: KexDropReason, message: String): KexDropError {
    // Every drop is counted before the error is built.
    KexCounters.count(reason)
    return KexDropError(reason, message)
}

package com.evlarix.android.crypto

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * TCAE/1 — end-to-end message encryption, protocol v1.
 *
 * X25519 key agreement → HKDF-SHA-256 → AES-256-GCM, binding the canonical
 * context as associated data. The X25519 primitive is in [X25519], the AEAD
 * is JCA `AES/GCM`.
 *
 * API:
 *  - [buildCanonicalContext] / [derive] / [encrypt] / [decrypt]
 *  - [Envelope] with the `{"salt","mid","ct","cryptoFormat"}` surface
 *  - [ReplayCache] and [PinStore] (strict-pin keystore)
 *
 * Security notes: the reserved header byte is zero-only (fail-closed); the
 * canonical `sent_at` must lie in `0..2^53`; the freshness window is
 * 300 s future / 30 d age and can be skipped by the caller.
 *
 * Raw secret material (private scalar, shared secret, HKDF key/nonce) lives in
 * plain [ByteArray]s here.
 */
object Tcae1 {

    /** Wire `cryptoFormat` token; any other value is refused by [decrypt]. */
    const val CRYPTO_FORMAT = "tcae1"

    /** Sealed-box inner header: `version` + `reserved`(0). A non-zero
     *  reserved byte is rejected (step 13), not silently ignored. */
    private const val SEALED_VERSION = 0x01
    const val SEALED_HEADER_BYTES = 2

    // ---- Pinned sizes -----------------------------------------------------
    const val X25519_KEY_BYTES = 32
    const val MID_BYTES = 16
    const val SALT_BYTES = 32
    const val AEAD_KEY_BYTES = 32
    const val AEAD_NONCE_BYTES = 12
    const val AEAD_TAG_BYTES = 16
    /**
     * 32 + 12 = 44 bytes of HKDF output.
     */
    const val HKDF_OUTPUT_BYTES = AEAD_KEY_BYTES + AEAD_NONCE_BYTES

    // Freshness window (spec 7.1)
    const val RECV_FUTURE_MAX_MS = 300_000L            // 5 min  → drop error
    const val RECV_AGE_MAX_MS = 30L * 24 * 3_600_000L  // 30 days → drop error

    // Replay-cache bounds
    const val REPLAY_RETENTION_MS = 31L * 24 * 3_600_000L
    const val REPLAY_CACHE_MAX = 100_000
    const val REPLAY_CACHE_MAX_PER_PEER = 8_192

    // Canonical-context framing magic + format version (byte-for-byte pinned)
    private val CONTEXT_MAGIC = "TCAE1-CTX".toByteArray(Charsets.US_ASCII)
    private const val CONTEXT_VERSION = 1
    private val FORMAT_TOKEN = CRYPTO_FORMAT.toByteArray(Charsets.US_ASCII)
    const val MESSAGE_TYPE_DEFAULT = "voice"

    // HKDF "info" = b"TCAE1-key" || 0x00, followed by the canonical context.
    private val HKDF_INFO_PREFIX = "TCAE1-key".toByteArray(Charsets.US_ASCII) + byteArrayOf(0x00)

    // from/to userid grammar: ^[a-z0-9._-]{3,30}$ case-folded.
    // message_type: lowercase-start, [a-z-], ≤32 bytes.
    private val USERID_RE = Regex("^[a-z0-9._-]{3,30}\$")
    /**
     * One leading letter plus up to 31 more gives at most 32 characters; digits are not allowed.
     */
    private val MTYPE_RE = Regex("^[a-z][a-z-]{0,31}\$")

    private val random = SecureRandom()

    // ---- userid / message_type case policy ----------------------------------

    // Case-fold ASCII A–Z only, independent of locale; every other character
    // is kept as is (and then rejected by the grammar if not allowed).
    private fun asciiLower(s: String): String {
        val sb = StringBuilder(s.length)
        for (ch in s) {
            // 'A' (65) + 32 is 'a' (97). Non-ASCII letters are kept, so they fail the grammar.
            sb.append(if (ch in 'A'..'Z') ch + 32 else ch)
        }
        return sb.toString()
    }

    /** Case-fold + grammar-validate a userid. Throws on invalid. */
    fun normalizeUserid(s: String): String {
        val low = asciiLower(s)
        require(USERID_RE.matches(low)) {
            "invalid userid (grammar ^[a-z0-9._-]{3,30}\$): $s"
        }
        return low
    }

    /** Case-fold + grammar-validate a message type (null means "voice"). */
    fun normalizeMessageType(mt: String?): String {
        // Only null defaults to "voice"; an empty string fails the grammar, which needs a first
        // letter.
        val low = asciiLower(mt ?: MESSAGE_TYPE_DEFAULT)
        require(MTYPE_RE.matches(low)) {
            "invalid message_type (grammar ^[a-z][a-z-]{0,31}\$): $mt"
        }
        return low
    }

    // sent_at_ms must be 0 .. 2^53 (the wire shape).
    private const val SENT_AT_MAX = 9_007_199_254_740_992L // 2^53

    private fun checkSentAt(sentAtMs: Long): Long {
        require(sentAtMs in 0..SENT_AT_MAX) {
            "sent_at_ms out of range (0 .. 2^53): $sentAtMs"
        }
        return sentAtMs
    }

    // ---- Canonical context builder -----------------------------------------

    internal fun u8(n: Int): Int {
        require(n in 0..255) { "u8 out of range: $n" }
        return n and 0xFF
    }

    internal fun u64be(n: Long): ByteArray {
        val out = ByteArray(8)
        for (i in 0 until 8) {
            // Big-endian, most significant byte first: 1 becomes 00 00 00 00 00 00 00 01.
            // checkSentAt keeps negatives out.
            out[i] = ((n ushr (8 * (7 - i))) and 0xFF).toByte()
        }
        return out
    }

    internal fun writeVstr(o: ByteArrayOutputStream, raw: ByteArray) {
        // The length prefix keeps adjacent fields apart: from "abc" + to "defg" and from "abcd" +
        // to "efg" give different bytes. Userids (≤30), message types (≤32) and the token (5) stay
        // well under 255.
        require(raw.size in 0..255) { "vstr length must be 0..255, got ${raw.size}" }
        o.write(u8(raw.size))
        o.write(raw)
    }

    internal fun requireLen(b: ByteArray, n: Int, name: String): ByteArray {
        require(b.size == n) { "$name must be exactly $n bytes, got ${b.size}" }
        return b
    }

    /** Canonical binary context from a plaintext identity triple. */
    fun buildCanonicalContext(
        fromUserid: String,
        toUserid: String,
        messageType: String?,
        sentAtMs: Long,
        mid: ByteArray,
        salt: ByteArray,
        pkSend: ByteArray,
        pkRecv: ByteArray,
    ): ByteArray {
        val frm = normalizeUserid(fromUserid).toByteArray(Charsets.US_ASCII)
        val to = normalizeUserid(toUserid).toByteArray(Charsets.US_ASCII)
        val mtype = normalizeMessageType(messageType).toByteArray(Charsets.US_ASCII)
        checkSentAt(sentAtMs)

        // Field order must match on both sides, since decrypt rebuilds this from its own
        // arguments. For "alice", "bob", "voice": 9 magic + 1 version + 6 token + 6 + 4 + 6 + 8
        // sent_at + 16 mid + 32 salt + 64 keys = 152 bytes.
        val o = ByteArrayOutputStream()
        o.write(CONTEXT_MAGIC)
        o.write(u8(CONTEXT_VERSION))
        writeVstr(o, FORMAT_TOKEN)
        writeVstr(o, frm)
        writeVstr(o, to)
        writeVstr(o, mtype)
        o.write(u64be(sentAtMs))
        o.write(requireLen(mid, MID_BYTES, "mid"))
        o.write(requireLen(salt, SALT_BYTES, "salt"))
        o.write(requireLen(pkSend, X25519_KEY_BYTES, "pk_send"))
        o.write(requireLen(pkRecv, X25519_KEY_BYTES, "pk_recv"))
        return o.toByteArray()
    }

    // ---- X25519 key handling -----------------------------------------------
    //
    // A private key is held as its raw 32-byte scalar; the public key can be
    // re-derived from it at any time.

    /** Load a raw 32-byte little-endian public key. */
    fun loadPublicKey(raw32le: ByteArray): X25519PublicKey = X25519PublicKey(requireLen(raw32le, X25519_KEY_BYTES, "public key"))

    /** Load a raw 32-byte private scalar. */
    fun loadPrivateKey(raw32: ByteArray): X25519PrivateKey = X25519PrivateKey(requireLen(raw32, X25519_KEY_BYTES, "private key"))

    /** Raw 32-byte little-endian representation of the public key. */
    fun publicRaw(publicKey: X25519PublicKey): ByteArray = publicKey.raw.copyOf()

    /** Raw 32-byte public key derived from a private scalar. */
    fun publicRawFromPrivate(privateKey: X25519PrivateKey): ByteArray = X25519.scalarMultBase(privateKey.scalar)

    /** Generate an X25519 keypair. */
    fun generateKeypair(): X25519KeyPair {
        val scalar = ByteArray(X25519_KEY_BYTES)
        random.nextBytes(scalar)
        val priv = X25519PrivateKey(scalar)
        return X25519KeyPair(priv, priv.publicKey())
    }

    /** 32-byte X25519 shared secret ss = DH(sk_self, pk_peer). */
    fun x25519Shared(privateKey: X25519PrivateKey, publicKey: X25519PublicKey): ByteArray =
        X25519.sharedSecret(privateKey.scalar, publicKey.raw)

    // ---- HKDF-SHA-256 (RFC 5869) -------------------------------------------

    private fun hmacSha256(key: ByteArray, msg: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(msg)
        }

    /**
     * HKDF-SHA-256 → (aead_key, base_nonce). `aad` = canonical context.
     */
    fun derive(sharedSecret: ByteArray, salt: ByteArray, aad: ByteArray): Pair<ByteArray, ByteArray> {
        require(salt.size == SALT_BYTES) { "salt must be 32 bytes" }
        // Every context field is in info, so a change to any of them (sent_at, mid, either key,
        // ids) gives a different key and nonce, on top of the same context being the GCM AAD.
        val info = HKDF_INFO_PREFIX + aad
        // Extract.
        val prk = hmacSha256(salt, sharedSecret)
        // Expand.
        val okm = ByteArrayOutputStream()
        var t = ByteArray(0)
        var counter = 1
        // 44 bytes are needed and each HMAC-SHA-256 block gives 32, so this runs twice (counter 1
        // and 2). The 64 bytes are cut to key 0..31 and nonce 32..43; bytes 44..63 are dropped.
        while (okm.size() < HKDF_OUTPUT_BYTES) {
            t = hmacSha256(prk, t + info + byteArrayOf(counter.toByte()))
            okm.write(t)
            counter++
        }
        val full = okm.toByteArray()
        return full.copyOfRange(0, AEAD_KEY_BYTES) to
                full.copyOfRange(AEAD_KEY_BYTES, AEAD_KEY_BYTES + AEAD_NONCE_BYTES)
    }

    // ---- AEAD (AES-GCM; ct ‖ 16B tag) ---------------------------------------

    private fun gcmSeal(key: ByteArray, nonce: ByteArray, inner: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag matches AEAD_TAG_BYTES. doFinal returns ct ‖ tag, so ct.size =
        // plaintext.size + 2 + 16.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad)
        return c.doFinal(inner)
    }

    private fun gcmOpen(key: ByteArray, nonce: ByteArray, ct: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad)
        return c.doFinal(ct) // standard JCA: ct ‖ tag; throws AEADBadTagException on tamper
    }

    // ---- Envelope ------------------------------------------------------------

    /** In-transit envelope. Binary fields are base64-encoded on the wire. */
    data class Envelope(
        val salt: ByteArray,
        val mid: ByteArray,
        val ct: ByteArray,
        val cryptoFormat: String? = CRYPTO_FORMAT,
    ) {
        fun toMap(): Map<String, String?> = linkedMapOf(
            "cryptoFormat" to cryptoFormat,
            "salt" to b64e(salt),
            "mid" to b64e(mid),
            "ct" to b64e(ct),
        )

        /**
         * Deterministic `{"cryptoFormat":...,"salt":"...","mid":"...","ct":"..."}`
         * JSON wire string: fixed key order, compact separators, binary fields
         * as base64. [cryptoFormat] is written as is (or `null`).
         */
        fun toWireJson(): String {
            val cf = if (cryptoFormat == null) "null" else "\"$cryptoFormat\""
            return "{\"cryptoFormat\":$cf,\"salt\":\"${b64e(salt)}\"," +
                "\"mid\":\"${b64e(mid)}\",\"ct\":\"${b64e(ct)}\"}"
        }

        companion object {
            /**
             * A missing field, or text that is not basic base64, throws IllegalArgumentException.
             * Sizes are checked later by decrypt, not here.
             */
            fun fromMap(body: Map<String, String?>): Envelope = Envelope(
                salt = b64d(body["salt"]),
                mid = b64d(body["mid"]),
                ct = b64d(body["ct"]),
                cryptoFormat = body["cryptoFormat"],
            )
        }

        // Byte-array fields are compared by content.
        override fun equals(other: Any?): Boolean =
            other is Envelope && salt.contentEquals(other.salt) &&
                mid.contentEquals(other.mid) && ct.contentEquals(other.ct) &&
                cryptoFormat == other.cryptoFormat

        /**
         * Content-based, to stay consistent with equals.
         */
        override fun hashCode(): Int =
            31 * (31 * (31 * salt.contentHashCode() + mid.contentHashCode()) +
                ct.contentHashCode()) + (cryptoFormat?.hashCode() ?: 0)
    }

    /**
     * Encrypt [plaintext] from this node to [toUserid]. Binds the canonical
     * context as AEAD associated data. A fresh `salt`/`mid` are drawn from
     * CSPRNG by default; callers may pass their own to pin vectors.
     */
    fun encrypt(
        senderPrivate: X25519PrivateKey,
        receiverPublic: X25519PublicKey,
        fromUserid: String,
        toUserid: String,
        messageType: String?,
        sentAtMs: Long,
        plaintext: ByteArray,
        salt: ByteArray = ByteArray(SALT_BYTES).also { random.nextBytes(it) },
        mid: ByteArray = ByteArray(MID_BYTES).also { random.nextBytes(it) },
    ): Envelope {
        require(salt.size == SALT_BYTES) { "salt must be 32 bytes" }
        require(mid.size == MID_BYTES) { "mid must be 16 bytes" }

        // Taken from the private key itself, so the context carries the sender key actually used
        // for the exchange.
        val pkSend = publicRawFromPrivate(senderPrivate)
        val pkRecv = publicRaw(receiverPublic)
        val dh = x25519Shared(senderPrivate, receiverPublic)
        val aad = buildCanonicalContext(
            fromUserid, toUserid, messageType, sentAtMs, mid, salt, pkSend, pkRecv,
        )
        // Key and nonce depend only on dh, salt and context. The default salt is drawn fresh per
        // call, so each call normally gets its own pair.
        val (key, nonce) = derive(dh, salt, aad)
        // Sealed inner = [version byte][reserved byte] ‖ plaintext.
        val inner = byteArrayOf(SEALED_VERSION.toByte(), 0x00) + plaintext
        val ct = gcmSeal(key, nonce, inner, aad)
        return Envelope(salt = salt, mid = mid, ct = ct, cryptoFormat = CRYPTO_FORMAT)
    }

    // ---- Freshness window (§7.1) ----------------------------------------------

    /**
     * Freshness window (spec 7.1): reject `sent_at` more than 300 s in the
     * future or older than 30 d. Returns true when within bounds; throws
     * [DropError] on out-of-window.
     */
    fun checkFreshness(sentAtMs: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
        checkSentAt(sentAtMs)
        // Strictly greater: a sent_at exactly 300000 ms ahead passes. Age allows 2592000000 ms (30
        // d); retention keeps entries 2678400000 ms (31 d), so while freshness is checked a mid
        // cannot age out of the replay cache and then pass again.
        if (sentAtMs - nowMs > RECV_FUTURE_MAX_MS) {
            throw DropError("sent_at too far in the future (freshness, spec 7.1)")
        }
        if (nowMs - sentAtMs > RECV_AGE_MAX_MS) {
            throw DropError("sent_at too old (freshness, spec 7.1)")
        }
        return true
    }

    // ---- Decrypt: the full receive-side check order ---------------------------

    /**
     * Decrypt an envelope addressed to this node.
     * Protocol failures throw [DropError].
     *
     * [senderPubPinned] is used as the sender key when given; when absent the
     * pinned key is read from [pins], with no fallback.
     */
    @Suppress("LongParameterList")
    fun decrypt(
        receiverPrivate: X25519PrivateKey,
        senderPubPinned: X25519PublicKey?,
        envelope: Envelope,
        selfUserid: String,
        fromUserid: String,
        toUserid: String,
        messageType: String?,
        sentAtMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        replay: ReplayCache? = null,
        checkFreshnessWindow: Boolean = true,
        pins: PinStore? = null,
    ): ByteArray {
        // 1. cryptoFormat must equal "tcae1" exactly.
        if (envelope.cryptoFormat != CRYPTO_FORMAT) {
            throw DropError("cryptoFormat mismatch (step 1)")
        }
        // 2. to_userid == self.
        if (normalizeUserid(toUserid) != normalizeUserid(selfUserid)) {
            throw DropError("message not addressed to this device (step 2)")
        }
        // 4. pinned sender key — no fallback when absent.
        val pkS: X25519PublicKey = if (senderPubPinned == null) {
            loadPublicKey(
                pins?.get(fromUserid)
                    ?: throw DropError("no pinned sender key for '$fromUserid' (step 4, no fallback)"),
            )
        } else {
            senderPubPinned
        }
        // Sizes / envelope sanity.
        if (envelope.salt.size != SALT_BYTES) throw DropError("salt length != 32 (step 5)")
        if (envelope.mid.size != MID_BYTES) throw DropError("mid length != 16 (step 5)")
        // The smallest valid ct is 18 bytes: a 16-byte GCM tag over the 2-byte sealed header with
        // an empty plaintext.
        if (envelope.ct.size < AEAD_TAG_BYTES + SEALED_HEADER_BYTES) {
            throw DropError("ct shorter than tag+header (step 5)")
        }
        // 5. freshness window + replay cache (check timestamp FIRST).
        if (checkFreshnessWindow) checkFreshness(sentAtMs, nowMs)
        // seen() only reads, so rejecting here adds nothing to the cache; entries are added after
        // authentication, so forged envelopes cannot fill it.
        if (replay != null && replay.seen(fromUserid, envelope.mid)) {
            throw DropError("replayed (from_userid, mid) (step 5)")
        }

        // KDF → AEAD. pk_recv = our own public key.
        val dh = try {
            // Only IllegalArgumentException becomes a DropError; any other exception from the
            // exchange propagates.
            x25519Shared(receiverPrivate, pkS)
        } catch (e: IllegalArgumentException) {
            throw DropError("X25519 all-zero / exchange failure (steps 6-7)")
        }
        // Recomputed from our own scalar, so if the sender used a different receiver key the
        // context differs and step 11 fails.
        val pkRecv = publicRawFromPrivate(receiverPrivate)
        val pkSend = publicRaw(pkS)
        val aad = buildCanonicalContext(
            fromUserid, toUserid, messageType, sentAtMs, envelope.mid, envelope.salt,
            pkSend, pkRecv,
        )
        val (key, nonce) = derive(dh, envelope.salt, aad)
        // 11. AEAD. 12. version byte. 13. flags.
        val inner = try {
            // The tag failure is checked before the header bytes are read, so nothing
            // unauthenticated is interpreted.
            gcmOpen(key, nonce, envelope.ct, aad)
        } catch (e: AEADBadTagException) {
            throw DropError("AEAD tag failure (step 11)")
        }
        if (inner.size < SEALED_HEADER_BYTES) throw DropError("inner too short (step 12)")
        // A byte with the high bit set becomes negative through toInt(), so it can never equal
        // 0x01.
        if (inner[0].toInt() != SEALED_VERSION) throw DropError("sealed version != 0x01 (step 12)")
        if (inner[1].toInt() != 0) throw DropError("reserved flags non-zero (step 13, fail closed)")

        // Commit the replay cache entry only after the envelope authenticated.
        replay?.commit(fromUserid, envelope.mid, sentAtMs, nowMs)
        return inner.copyOfRange(SEALED_HEADER_BYTES, inner.size)
    }

    // ---- Replay cache ---------------------------------------------------------

    /** Bounded, TTL'd `(from_userid, mid)` cache (replay defense). */
    class ReplayCache(
        private val maxTotal: Int = REPLAY_CACHE_MAX,
        private val maxPerPeer: Int = REPLAY_CACHE_MAX_PER_PEER,
        private val retentionMs: Long = REPLAY_RETENTION_MS,
    ) {
        // Entries map (from_userid, mid) to sent_at; mid is keyed as lowercase hex.
        private val entries = LinkedHashMap<Pair<String, String>, Long>()
        private val buckets = HashMap<String, MutableSet<String>>()

        private fun midHex(mid: ByteArray): String {
            val sb = StringBuilder(mid.size * 2)
            for (b in mid) sb.append("%02x".format(b.toInt() and 0xFF))
            return sb.toString()
        }

        fun seen(fromUserid: String, mid: ByteArray): Boolean {
            val frm = normalizeUserid(fromUserid)
            // This does not purge, so entries past retention still count as seen until a commit
            // purges them.
            return entries.containsKey(frm to midHex(mid))
        }

        fun commit(fromUserid: String, mid: ByteArray, sentAtMs: Long, nowMs: Long? = null) {
            val frm = normalizeUserid(fromUserid)
            val key = frm to midHex(mid)
            if (nowMs != null) purge(nowMs)
            // Re-committing a key overwrites its sent_at but keeps its original insertion slot.
            entries[key] = sentAtMs
            buckets.getOrPut(frm) { HashSet() }.add(key.second)
            // Per-peer trimming runs first and may already bring the total back under maxTotal.
            enforcePerPeer(frm)
            enforceTotal()
        }

        fun purge(nowMs: Long) {
            // Retention is measured from sent_at, not from commit time. Keys are collected first
            // and then removed.
            val dead = entries.filterValues { ms -> nowMs - ms > retentionMs }.keys.toList()
            for (k in dead) remove(k)
        }

        /**
         * Keeps entries and buckets in step and drops empty per-peer sets.
         */
        private fun remove(key: Pair<String, String>) {
            entries.remove(key)
            buckets[key.first]?.let { b ->
                b.remove(key.second)
                if (b.isEmpty()) buckets.remove(key.first)
            }
        }

        // Entry of this peer with the smallest sent_at.
        private fun oldestIn(frm: String): Pair<String, String> =
            buckets.getValue(frm)
                .map { frm to it }
                .minByOrNull { entries.getValue(it) }!!

        private fun enforcePerPeer(frm: String) {
            // The entry just committed can itself be evicted if its sent_at is that peer's oldest.
            while ((buckets[frm]?.size ?: 0) > maxPerPeer) remove(oldestIn(frm))
        }

        // Evicts from the peer with the most entries until the total bound holds.
        private fun enforceTotal() {
            while (entries.size > maxTotal) {
                // The loop only runs with entries.size > maxTotal, so buckets is non-empty and the
                // !! holds.
                val frm = buckets.keys.maxByOrNull { buckets.getValue(it).size }!!
                remove(oldestIn(frm))
            }
        }

        fun size(): Int = entries.size
    }

    // ---- Strict pin store -------------------------------------------------------

    /**
     * Strict in-memory pin store: a peer's first observed key is trusted and
     * any later different key is REFUSED ([PinMismatch]).
     */
    class PinStore {
        private val pins = HashMap<String, Pair<ByteArray, Long>>()

        fun get(peerId: String): ByteArray? = pins[normalizeUserid(peerId)]?.first

        /**
         * Pin [pubRaw] for [peerId]. First observation pins; a repeat with a
         * DIFFERENT key raises [PinMismatch]; the same key is a no-op.
         * Returns the pinned key.
         */
        fun pinFirstUse(peerId: String, pubRaw: ByteArray, pinnedAtMs: Long = 0L): ByteArray {
            val peer = normalizeUserid(peerId)
            val pub = requireLen(pubRaw, X25519_KEY_BYTES, "public key")
            val rec = pins[peer]
            if (rec == null) {
                // A copy is stored, so later changes to the caller's pubRaw do not alter the pin.
                pins[peer] = pub.copyOf() to pinnedAtMs
                return pub
            }
            if (!rec.first.contentEquals(pub)) {
                throw PinMismatch("pinned key for '$peer' changed — can only be an attack")
            }
            return rec.first
        }

        /**
         * Read-only comparison of [candidatePubRaw] against the stored pin.
         * Throws NoSuchElementException if no pin exists; [PinMismatch] if the
         * candidate differs. Never writes.
         */
        fun check(peerId: String, candidatePubRaw: ByteArray): ByteArray {
            // Pins are keyed by the folded id, so "Alice" and "alice" share one pin.
            val peer = normalizeUserid(peerId)
            val rec = pins[peer]
                ?: throw NoSuchElementException("no pin for '$peer'")
            val cand = requireLen(candidatePubRaw, X25519_KEY_BYTES, "public key")
            if (!rec.first.contentEquals(cand)) {
                throw PinMismatch("directory key for '$peer' disagrees with the pin")
            }
            return rec.first
        }
    }

    // base64 helpers matching the wire encoding of the protocol.
    private fun b64e(raw: ByteArray): String = Base64.getEncoder().encodeToString(raw)
    private fun b64d(text: String?): ByteArray = Base64.getDecoder().decode(
        requireNotNull(text) { "missing base64 envelope field" },
    )
}

/**
 * Name of the TCAE1 crypto format, as carried in an envelope's cryptoFormat.
 */
const val CRYPTO_FORMAT_TCAE1 = "tcae1"

/*
 * Serializes and validates the plaintext of a KEX frame. build writes magic, version, the two
 * normalized userids, the send time, the nonce and the X25519 key in that order. parse reads the
 * same fields back with a moving cursor. Each malformed input makes parse throw a
 * MALFORMED_PAYLOAD drop from kexDrop rather than return partial data.
 */
package com.evlarix.android.crypto

import java.io.ByteArrayOutputStream

/**
 * KexPayload — the plaintext bytes a KEX frame carries.
 *
 * ```
 * magic      KEX_PAYLOAD_MAGIC
 * [1]        payload-version  =0x01
 * vstr       from             normalized userid
 * vstr       to               normalized userid
 * u64 BE     sent_at_ms       0 .. 2^53
 * nonce[16]                   offer nonce
 * pk_x25519[32]               sender's X25519 public key
 * ```
 */
object KexPayload {

    /**
     * Userids are normalized before encoding, so parse of this output returns the same normalized
     * strings. The fixed-size fields go through requireLen with their expected lengths.
     */
    fun build(from: String, to: String, sentAtMs: Long, nonce: ByteArray, publicKeyRaw: ByteArray): ByteArray {
        val fromBytes = Tcae1.normalizeUserid(from).toByteArray(Charsets.US_ASCII)
        val toBytes = Tcae1.normalizeUserid(to).toByteArray(Charsets.US_ASCII)
        // Checked before anything is written, so an out-of-range time produces no bytes at all.
        require(sentAtMs in 0L..KEX_SENT_AT_MAX) { "sent_at_ms out of range (0 .. 2^53)" }

        val out = ByteArrayOutputStream()
        out.write(KEX_PAYLOAD_MAGIC)
        out.write(Tcae1.u8(KEX_PAYLOAD_VERSION))
        Tcae1.writeVstr(out, fromBytes)
        Tcae1.writeVstr(out, toBytes)
        out.write(Tcae1.u64be(sentAtMs))
        out.write(Tcae1.requireLen(nonce, Kex.NONCE_BYTES, "kex nonce"))
        out.write(Tcae1.requireLen(publicKeyRaw, Tcae1.X25519_KEY_BYTES, "pk_x25519"))
        return out.toByteArray()
    }

    /**
     * nonce and publicKeyRaw are fresh copies made by copyOfRange, independent of the input
     * buffer.
     */
    class Parsed(
        val from: String,
        val to: String,
        val sentAtMs: Long,
        val nonce: ByteArray,
        val publicKeyRaw: ByteArray,
    )

    /**
     * Parse + validate a KEX payload. Every violation is a drop — including trailing
     * bytes (the length must equal exactly the sum implied by the two LU8 prefixes).
     */
    fun parse(buf: ByteArray): Parsed {
        if (buf.size !in Kex.PAYLOAD_MIN_BYTES..Kex.PAYLOAD_MAX_BYTES) {
            throw kexDrop(
                KexDropReason.MALFORMED_PAYLOAD,
                "KEX payload length ${buf.size} outside [74, 128]",
            )
        }
        var i = 0
        /**
         * The bounds check comes before copyOfRange, so a short buffer becomes a drop instead of
         * an index exception.
         */
        fun take(n: Int, what: String): ByteArray {
            if (i + n > buf.size) {
                throw kexDrop(KexDropReason.MALFORMED_PAYLOAD, "KEX payload truncated at $what")
            }
            val s = buf.copyOfRange(i, i + n)
            i += n
            return s
        }

        if (!take(KEX_PAYLOAD_MAGIC.size, "magic").contentEquals(KEX_PAYLOAD_MAGIC)) {
            throw kexDrop(KexDropReason.MALFORMED_PAYLOAD, "KEX payload magic mismatch")
        }
        /**
         * Masking with 0xFF turns the signed byte into 0..255 before comparing.
         */
        if (take(1, "version")[0].toInt() and 0xFF != KEX_PAYLOAD_VERSION) {
            throw kexDrop(KexDropReason.MALFORMED_PAYLOAD, "KEX payload version != 0x01")
        }
        val fromLen = take(1, "from length")[0].toInt() and 0xFF
        val fromBytes = take(fromLen, "from")
        val toLen = take(1, "to length")[0].toInt() and 0xFF
        val toBytes = take(toLen, "to")
        /**
         * The userid lengths fix the whole size. With fromLen 5 and toLen 7 the buffer must be
         * exactly 12 + PAYLOAD_FIXED_BYTES long, so extra bytes are rejected before the rest is
         * read.
         */
        val fixedLen = fromLen + Kex.PAYLOAD_FIXED_BYTES + toLen
        if (buf.size != fixedLen) {
            throw kexDrop(
                KexDropReason.MALFORMED_PAYLOAD,
                "KEX payload is ${buf.size} bytes but its userid prefixes require exactly $fixedLen" +
                    " — trailing bytes are a drop",
            )
        }

        var sentAt = 0L
        /**
         * Big-endian assembly: bytes 00 00 00 00 00 00 01 00 give 256. A set top bit in the first
         * byte yields a negative Long, which the range check below rejects.
         */
        for (b in take(8, "sent_at")) sentAt = (sentAt shl 8) or (b.toLong() and 0xFF)
        val nonce = take(Kex.NONCE_BYTES, "nonce")
        val pk = take(Tcae1.X25519_KEY_BYTES, "x25519 public key")

        if (i != buf.size) {
            throw kexDrop(KexDropReason.MALFORMED_PAYLOAD, "KEX payload has trailing bytes")
        }
        // 0 .. 2^53 inclusive.
        if (sentAt !in 0L..KEX_SENT_AT_MAX) {
            throw kexDrop(KexDropReason.MALFORMED_PAYLOAD, "KEX payload sent_at out of range")
        }

        /**
         * Any IllegalArgumentException from decoding or normalizing either userid becomes a drop.
         */
        val from: String
        val to: String
        try {
            from = Tcae1.normalizeUserid(String(fromBytes, Charsets.US_ASCII))
            to = Tcae1.normalizeUserid(String(toBytes, Charsets.US_ASCII))
        } catch (e: IllegalArgumentException) {
            throw kexDrop(KexDropReason.MALFORMED_PAYLOAD, "KEX payload userid failed the grammar")
        }
        return Parsed(from, to, sentAt, nonce, pk)
    }
}

package com.evlarix.android.crypto

import java.io.ByteArrayOutputStream

/**
 * KexSigningContext — builds the byte string the KEX signature covers.
 * ```
 * magic   KEX_SIG_MAGIC
 * [1]     {version: 0x01}
 * vstr    {context: "tcae1-kex"}
 * vstr    {from}                   the signer
 * vstr    {to}                     the peer
 * u64_be  {sent_at_ms}             0 .. 2^53
 * bytes   {ek[256]}
 * ```
 */
object KexSigningContext {

    fun build(from: String, to: String, sentAtMs: Long, ek: ByteArray): ByteArray {
        // Both ids are normalized so signer and verifier cover identical bytes for the same ids.
        val fromBytes = Tcae1.normalizeUserid(from).toByteArray(Charsets.US_ASCII)
        val toBytes = Tcae1.normalizeUserid(to).toByteArray(Charsets.US_ASCII)
        require(sentAtMs in 0L..KEX_SENT_AT_MAX) { "sent_at_ms out of range (0 .. 2^53)" }

        val out = ByteArrayOutputStream()
        out.write(KEX_SIG_MAGIC)
        out.write(Tcae1.u8(KEX_SIG_VERSION))
        // The fixed context string ties the signature to KEX use, separating it from other
        // signatures over the same key.
        Tcae1.writeVstr(out, "tcae1-kex".toByteArray(Charsets.US_ASCII))
        Tcae1.writeVstr(out, fromBytes)
        Tcae1.writeVstr(out, toBytes)
        out.write(Tcae1.u64be(sentAtMs))
        out.write(Tcae1.requireLen(ek, Kex.EK_BYTES, "ek"))
        return out.toByteArray()
    }
}

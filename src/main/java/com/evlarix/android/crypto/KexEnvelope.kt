package com.evlarix.android.crypto

import java.util.Base64

/**
 * TCAE1-KEX envelope: the ek + sig a KEX frame carries. Encoding is Base64 over
 * the JVM. cryptoFormat defaults to `tcae1-kex` and v to 1.
 */
class KexEnvelope(
    val ek: ByteArray,
    val sig: ByteArray,
    val v: Int = Kex.ENVELOPE_VERSION,
    val cryptoFormat: String? = KEX_FORMAT_TOKEN,
) {
    /** Envelope as a plain JSON-shaped map. */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "cryptoFormat" to cryptoFormat,
        "v" to v,
        "ek" to Base64.getEncoder().encodeToString(ek),
        "sig" to Base64.getEncoder().encodeToString(sig),
    )

    companion object {
        // Returns null, never throws, when ek or sig is missing, empty or not valid Base64; v and
        // cryptoFormat pass through unchecked.
        fun fromWire(
            ekB64: String?,
            sigB64: String?,
            v: Int,
            cryptoFormat: String?,
        ): KexEnvelope? {
            if (ekB64.isNullOrEmpty() || sigB64.isNullOrEmpty()) return null
            val ek = try {
                // The basic decoder rejects URL-safe characters and line breaks with
                // IllegalArgumentException.
                Base64.getDecoder().decode(ekB64)
            } catch (_: IllegalArgumentException) {
                return null
            }
            val sig = try {
                Base64.getDecoder().decode(sigB64)
            } catch (_: IllegalArgumentException) {
                return null
            }
            return KexEnvelope(ek, sig, v, cryptoFormat)
        }
    }
}

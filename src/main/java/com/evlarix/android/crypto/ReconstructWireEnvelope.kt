package com.evlarix.android.crypto

import org.json.JSONObject

/**
 * Rebuild the TCAE1 envelope a NAKed send left in the ACK outbox. The item's
 * payload is `base64(UTF-8 of Tcae1.Envelope.toWireJson())`, so a retry re-sends
 * the exact bytes (same salt, mid and ct) with the stored `sentAt`.
 *
 * Anything else — a pre-cutover hybrid envelope, raw plaintext, undecodable
 * text — throws [LegacyOutboxItemError]; such items are dropped, never re-sent.
 */
fun reconstructWireEnvelope(payloadB64: String): Tcae1.Envelope {
    val json = try {
        JSONObject(String(B64D.decode(payloadB64), Charsets.UTF_8))
    } catch (e: Exception) {
        throw LegacyOutboxItemError("outbox payload is not a TCAE1 wire envelope: ${shortReason(e)}")
    }
    fun field(name: String): String? = if (json.has(name) && !json.isNull(name)) json.getString(name) else null
    val cryptoFormat = field("cryptoFormat")
    if (cryptoFormat != Tcae1.CRYPTO_FORMAT) {
        throw LegacyOutboxItemError("outbox payload cryptoFormat is '$cryptoFormat', not '${Tcae1.CRYPTO_FORMAT}'")
    }
    return try {
        Tcae1.Envelope.fromMap(
            mapOf("cryptoFormat" to cryptoFormat, "salt" to field("salt"), "mid" to field("mid"), "ct" to field("ct")),
        )
    } catch (e: IllegalArgumentException) {
        throw LegacyOutboxItemError("outbox TCAE1 envelope is malformed: ${shortReason(e)}")
    }
}

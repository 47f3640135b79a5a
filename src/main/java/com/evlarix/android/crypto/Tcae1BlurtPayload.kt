package com.evlarix.android.crypto

import org.json.JSONObject

/**
 * `POST /api/blurts` body for a TCAE1 blurt: `fromUserid`, `toUserid`, the
 * envelope (`cryptoFormat`, `salt`, `mid`, `ct`; null values left out), `sentAt`,
 * `senderFeatures` and `messageType`. The relay forwards these verbatim; the
 * recipient binds from/to/messageType/sentAt into the AEAD associated data.
 */
fun buildTcae1BlurtPayloadJson(
    fromUserid: String,
    toUserid: String,
    envelope: Tcae1.Envelope,
    sentAtMs: Long,
    senderFeatures: String,
    messageType: String,
): String {
    val envelopeJson = JSONObject().apply {
        envelope.toMap().forEach { (k, v) -> if (v != null) put(k, v) }
    }
    return JSONObject()
        .put("fromUserid", fromUserid)
        .put("toUserid", toUserid)
        .put("envelope", envelopeJson)
        .put("sentAt", sentAtMs)
        .put("senderFeatures", senderFeatures)
        .put("messageType", messageType)
        .toString()
}

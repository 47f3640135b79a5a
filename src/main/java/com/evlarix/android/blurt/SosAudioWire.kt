/*
 * Converts SOS audio markers to and from UTF-8 JSON tagged with the sos-audio kind; decoding
 * rejects payloads carrying any other kind.
 */
package com.evlarix.android.blurt

import org.json.JSONObject

const val KIND_SOS_AUDIO = "sos-audio"

/** Encode an SOS audio marker as UTF-8 JSON. */
fun encodeSosAudioMarker(
    groupId: String,
    seq: Int,
    durationMs: Int? = null,
    ts: Long? = null,
): ByteArray {
    // A null ts is stamped with the current wall-clock time.
    val tsResolved = ts ?: System.currentTimeMillis()
    val j = JSONObject()
        .put("kind", KIND_SOS_AUDIO)
        .put("ts", tsResolved)
        .put("groupId", groupId)
        .put("seq", seq)
    // A null durationMs is left out of the JSON entirely.
    if (durationMs != null) j.put("durationMs", durationMs)
    return j.toString().toByteArray(Charsets.UTF_8)
}

/** Decode an SOS audio marker; throws IllegalArgumentException on a foreign kind. */
fun decodeSosAudioMarker(plaintext: ByteArray): SosAudioMarker {
    val j = JSONObject(String(plaintext, Charsets.UTF_8))
    val k = j.optString("kind")
    require(k == KIND_SOS_AUDIO) { "decodeSosAudioMarker: kind=$k != $KIND_SOS_AUDIO" }
    // A missing groupId decodes as empty and a missing seq as 0, but a missing ts throws.
    return SosAudioMarker(
        ts = j.getLong("ts"),
        groupId = j.optString("groupId", ""),
        seq = j.optInt("seq", 0),
        durationMs = if (j.has("durationMs") && !j.isNull("durationMs")) j.getInt("durationMs") else null,
    )
}

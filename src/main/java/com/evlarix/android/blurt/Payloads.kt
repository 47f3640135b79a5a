/*
 * Converts each message type to and from a UTF-8 JSON object whose `kind` string names the type.
 * Encoders build a JSONObject, write `kind` first and usually `ts`, add optional keys only when
 * they have a value, and return the serialised bytes. Decoders parse the bytes, `require` the
 * expected `kind` (throwing IllegalArgumentException otherwise), then read fields, where any
 * `getX` on an absent key throws JSONException. Text and group-carrier bodies share one
 * group-descriptor shape through appendGroupTo and parseGroupDescriptor. sniffKindFromPlaintext
 * reads `kind` without picking a decoder, so a caller can check it against the KIND_ constants and
 * then call the matching decoder.
 */
package com.evlarix.android.blurt

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON payload bodies, discriminated by their `kind` field. Each decoder
 * rejects a body whose `kind` does not match.
 */

fun encodeText(
    message: String,
    ts: Long? = null,
    group: GroupDescriptor? = null,
): ByteArray {
    // A null `ts` becomes System.currentTimeMillis(), so two calls with the same text give
    // different bodies unless the caller passes a fixed timestamp.
    val obj = JSONObject()
        .put("kind", KIND_TEXT)
        .put("message", message)
        .put("ts", ts ?: System.currentTimeMillis())
    // The `group` key is written only for a non-null descriptor; decodeText reads it back through
    // parseGroupDescriptor, which returns null when the key is absent.
    appendGroupTo(obj, group)
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeText(plaintext: ByteArray): TextMessage {
    // optString gives "" for a missing `kind`, so a body with no discriminator fails the check
    // below just as a wrong one does.
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_TEXT) {
        "decodeText: kind=${obj.optString("kind")} != text"
    }
    return TextMessage(
        message = obj.getString("message"),
        ts = obj.getLong("ts"),
        group = parseGroupDescriptor(obj),
    )
}

fun encodeLocation(
    lat: Double,
    lng: Double,
    accuracyM: Float? = null,
    ts: Long? = null,
    inResponseTo: String? = null,
): ByteArray {
    val obj = JSONObject()
        .put("kind", KIND_LOCATION)
        .put("lat", lat)
        .put("lng", lng)
    // accuracyM is written as a double and narrowed back to Float in decodeLocation; when it is
    // null the key is left out entirely.
    if (accuracyM != null) obj.put("accuracyM", accuracyM.toDouble())
    obj.put("ts", ts ?: System.currentTimeMillis())
    // Null or blank values (for example "  ") are left out, so decodeLocation returns null instead
    // of an empty or blank string.
    if (!inResponseTo.isNullOrBlank()) obj.put("in_response_to", inResponseTo)
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeLocation(plaintext: ByteArray): LocationMessage {
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_LOCATION) {
        "decodeLocation: kind=${obj.optString("kind")} != location"
    }
    // Optional keys are read only when present and not JSON null, so both a missing key and an
    // explicit null decode to Kotlin null.
    return LocationMessage(
        lat = obj.getDouble("lat"),
        lng = obj.getDouble("lng"),
        accuracyM = if (obj.has("accuracyM") && !obj.isNull("accuracyM")) obj.getDouble("accuracyM").toFloat() else null,
        ts = obj.getLong("ts"),
        inResponseTo = if (obj.has("in_response_to") && !obj.isNull("in_response_to")) obj.getString("in_response_to") else null,
    )
}

fun encodeLocationRequest(msgId: String? = null, ts: Long? = null): ByteArray {
    val obj = JSONObject()
        .put("kind", KIND_LOCATION_REQUEST)
        .put("ts", ts ?: System.currentTimeMillis())
        .put("msg_id", msgId ?: UUID.randomUUID().toString())
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeLocationRequest(plaintext: ByteArray): LocationRequestMessage {
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_LOCATION_REQUEST) {
        "decodeLocationRequest: kind=${obj.optString("kind")} != location-request"
    }
    return LocationRequestMessage(
        ts = obj.getLong("ts"),
        msgId = obj.getString("msg_id"),
    )
}

fun encodeSosAlert(
    groupId: String,
    active: Boolean,
    message: String? = null,
    location: SosLocation? = null,
    ts: Long? = null,
): ByteArray {
    val obj = JSONObject()
        .put("kind", KIND_SOS_ALERT)
        .put("ts", ts ?: System.currentTimeMillis())
        .put("groupId", groupId)
        .put("active", active)
    // A null or blank message is left out, and decodeSosAlert then yields null for it.
    if (!message.isNullOrBlank()) obj.put("message", message)
    if (location != null) {
        val loc = JSONObject()
            .put("lat", location.lat)
            .put("lng", location.lng)
        location.accuracyM?.let { loc.put("accuracyM", it.toDouble()) }
        obj.put("location", loc)
    } else {
        // The `location` key is always present: with no location it holds JSON null, which
        // decodeSosAlert treats the same as a missing key.
        obj.put("location", JSONObject.NULL)
    }
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeSosAlert(plaintext: ByteArray): SosAlertMessage {
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_SOS_ALERT) {
        "decodeSosAlert: kind=${obj.optString("kind")} != sos-alert"
    }
    val location = if (obj.has("location") && !obj.isNull("location")) {
        val lo = obj.getJSONObject("location")
        SosLocation(
            lat = lo.getDouble("lat"),
            lng = lo.getDouble("lng"),
            accuracyM = if (lo.has("accuracyM") && !lo.isNull("accuracyM")) lo.getDouble("accuracyM").toFloat() else null,
        )
    } else {
        null
    }
    // Missing `groupId` decodes as "" and missing `active` as true, so a body with only `kind` and
    // `ts` reads as an active alert with an empty group id.
    return SosAlertMessage(
        ts = obj.getLong("ts"),
        groupId = obj.optString("groupId", ""),
        active = obj.optBoolean("active", true),
        message = if (obj.has("message") && !obj.isNull("message")) obj.getString("message") else null,
        location = location,
    )
}

/**
 * These strings are the `kind` values the decoders compare against and the values
 * sniffKindFromPlaintext may return.
 */
const val KIND_TEXT = "text"
const val KIND_LOCATION = "location"
const val KIND_LOCATION_REQUEST = "location-request"
const val KIND_OPTIONS_PROMPT = "options-prompt"
const val KIND_OPTIONS_RESPONSE = "options-response"
const val KIND_OPTIONS_CANCEL = "options-cancel"
const val KIND_SOS_ALERT = "sos-alert"
const val KIND_CHANNEL_KEY = "channel-key"
const val KIND_ACCOUNT_DELETE = "account-delete"
const val KIND_DELETE_RESPONSE = "delete-response"
const val KIND_GROUP_CARRIER = "group-carrier"

fun encodeOptionsPrompt(
    text: String,
    options: List<String>,
    msgId: String? = null,
    urgent: Boolean = false,
    ts: Long? = null,
): ByteArray {
    // Both checks run before any JSON is built: an empty list, or one with 33 entries, throws
    // IllegalArgumentException and nothing is encoded.
    require(options.isNotEmpty()) { "options must be non-empty" }
    require(options.size <= 32) { "options length ${options.size} exceeds max 32" }
    val obj = JSONObject()
        .put("kind", KIND_OPTIONS_PROMPT)
        .put("ts", ts ?: System.currentTimeMillis())
        .put("msg_id", msgId ?: UUID.randomUUID().toString())
        .put("text", text)
        .put("options", JSONArray().apply { for (o in options) put(o) })
        .put("urgent", urgent)
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeOptionsPrompt(plaintext: ByteArray): OptionsPromptMessage {
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_OPTIONS_PROMPT) {
        "decodeOptionsPrompt: kind=${obj.optString("kind")} != options-prompt"
    }
    val optsArr = obj.getJSONArray("options")
    val options = (0 until optsArr.length()).map { optsArr.getString(it) }
    // The decoder repeats only the non-empty check; it does not enforce the 32-option limit.
    require(options.isNotEmpty()) { "options must be non-empty" }
    return OptionsPromptMessage(
        ts = obj.getLong("ts"),
        msgId = obj.getString("msg_id"),
        text = obj.getString("text"),
        options = options,
        urgent = obj.optBoolean("urgent", false),
    )
}

fun encodeOptionsResponse(msgId: String, selected: String, ts: Long? = null): ByteArray {
    val obj = JSONObject()
        .put("kind", KIND_OPTIONS_RESPONSE)
        .put("ts", ts ?: System.currentTimeMillis())
        .put("msg_id", msgId)
        .put("selected", selected)
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeOptionsResponse(plaintext: ByteArray): OptionsResponseMessage {
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_OPTIONS_RESPONSE) {
        "decodeOptionsResponse: kind=${obj.optString("kind")} != options-response"
    }
    return OptionsResponseMessage(
        ts = obj.getLong("ts"),
        msgId = obj.getString("msg_id"),
        selected = obj.getString("selected"),
    )
}

fun encodeOptionsCancel(msgId: String, ts: Long? = null): ByteArray {
    val obj = JSONObject()
        .put("kind", KIND_OPTIONS_CANCEL)
        .put("ts", ts ?: System.currentTimeMillis())
        .put("msg_id", msgId)
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeOptionsCancel(plaintext: ByteArray): OptionsCancelMessage {
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_OPTIONS_CANCEL) {
        "decodeOptionsCancel: kind=${obj.optString("kind")} != options-cancel"
    }
    return OptionsCancelMessage(
        ts = obj.getLong("ts"),
        msgId = obj.getString("msg_id"),
    )
}

/**
 * Unlike the text and location encoders, `ts` has no default here and is always written as given.
 */
fun encodeChannelKey(ts: Long, channelId: String, channelName: String, contentKeyB64: String): ByteArray {
    val obj = JSONObject()
        .put("kind", KIND_CHANNEL_KEY)
        .put("ts", ts)
        .put("channel_id", channelId)
        .put("channel_name", channelName)
        .put("content_key", contentKeyB64)
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeChannelKey(plaintext: ByteArray): ChannelKeyMessage {
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_CHANNEL_KEY) {
        "decodeChannelKey: kind=${obj.optString("kind")} != channel-key"
    }
    return ChannelKeyMessage(
        ts = obj.optLong("ts", 0L),
        channelId = obj.getString("channel_id"),
        channelName = obj.optString("channel_name", ""),
        contentKeyB64 = obj.getString("content_key"),
    )
}

fun encodeAccountDelete(
    ts: Long,
    reason: String? = null,
    replacementUserid: String? = null,
    finalWords: String? = null,
): ByteArray {
    val obj = JSONObject()
        .put("kind", KIND_ACCOUNT_DELETE)
        .put("ts", ts)
    // Only null values are left out; an empty string is still written, unlike the blank checks in
    // encodeLocation and encodeSosAlert.
    if (reason != null) obj.put("reason", reason)
    if (replacementUserid != null) obj.put("replacement_userid", replacementUserid)
    if (finalWords != null) obj.put("final_words", finalWords)
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeAccountDelete(plaintext: ByteArray): AccountDeleteMessage {
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_ACCOUNT_DELETE) {
        "decodeAccountDelete: kind=${obj.optString("kind")} != account-delete"
    }
    // `ts` is required, while each optional string decodes to null when it is missing or JSON
    // null.
    return AccountDeleteMessage(
        ts = obj.getLong("ts"),
        reason = if (obj.has("reason") && !obj.isNull("reason")) obj.getString("reason") else null,
        replacementUserid = if (obj.has("replacement_userid") && !obj.isNull("replacement_userid")) obj.getString("replacement_userid") else null,
        finalWords = if (obj.has("final_words") && !obj.isNull("final_words")) obj.getString("final_words") else null,
    )
}

/**
 * All four fields are required both here and in decodeDeleteResponse, which throws JSONException
 * if any is absent.
 */
fun encodeDeleteResponse(ts: Long, msgId: String, currentPubkeyFingerprint: String, inResponseTo: String): ByteArray {
    val obj = JSONObject()
        .put("kind", KIND_DELETE_RESPONSE)
        .put("ts", ts)
        .put("msg_id", msgId)
        .put("current_pubkey_fingerprint", currentPubkeyFingerprint)
        .put("in_response_to", inResponseTo)
    return obj.toString().toByteArray(Charsets.UTF_8)
}

fun decodeDeleteResponse(plaintext: ByteArray): DeleteResponseMessage {
    val obj = JSONObject(String(plaintext, Charsets.UTF_8))
    require(obj.optString("kind") == KIND_DELETE_RESPONSE) {
        "decodeDeleteResponse: kind=${obj.optString("kind")} != delete-response"
    }
    return DeleteResponseMessage(
        ts = obj.getLong("ts"),
        msgId = obj.getString("msg_id"),
        currentPubkeyFingerprint = obj.getString("current_pubkey_fingerprint"),
        inResponseTo = obj.getString("in_response_to"),
    )
}

/** Serialise a GroupDescriptor into the JSON shape carried in
 * kind-discriminated message bodies (text / group-carrier). Members carry
 * userids and display names only. */
fun encodeGroupDescriptor(group: GroupDescriptor): JSONObject {
    // Each member object holds exactly `userid` and `display_name`, in the order of group.members.
    val members = JSONArray()
    for (m in group.members) {
        members.put(JSONObject().put("userid", m.userid).put("display_name", m.displayName))
    }
    return JSONObject()
        .put("id", group.id)
        .put("name", group.name)
        .put("owner", group.owner)
        .put("members", members)
        .put("version", group.version)
}

/** Attach an optional `group` descriptor to a message body.
 * No-op when the descriptor is null. */
fun appendGroupTo(parent: JSONObject, group: GroupDescriptor?): JSONObject {
    // The same parent object is returned, so callers can chain further puts.
    if (group != null) parent.put("group", encodeGroupDescriptor(group))
    return parent
}

/** Read the optional `group` descriptor; members without a userid are skipped. */
fun parseGroupDescriptor(parent: JSONObject): GroupDescriptor? {
    if (!parent.has("group") || parent.isNull("group")) return null
    val g = parent.getJSONObject("group")
    // A missing or non-array `members` yields an empty list instead of an exception.
    val membersArr = g.optJSONArray("members")
    // Entries that are not objects, or that lack a non-empty `userid`, are dropped, and
    // `display_name` defaults to the userid: [{"userid":"a"},{"display_name":"x"},5] gives one
    // member "a" whose display name is "a".
    val members = if (membersArr == null) emptyList<GroupDescriptorMember>() else (0 until membersArr.length()).mapNotNull { i ->
            val m = membersArr.optJSONObject(i) ?: return@mapNotNull null
            val uid = m.optString("userid", "")
            if (uid.isEmpty()) null else GroupDescriptorMember(
                userid = uid,
                displayName = m.optString("display_name", uid),
            )
        }
    // `id`, `name`, `owner` and an integer `version` are required; a missing one throws
    // JSONException even when the members parsed.
    return GroupDescriptor(
        id = g.getString("id"),
        name = g.getString("name"),
        owner = g.getString("owner"),
        members = members,
        version = g.getInt("version"),
    )
}

/**
 * Encode a group-carrier message: a body whose only content is the group
 * descriptor.
 */
fun encodeGroupCarrier(group: GroupDescriptor, ts: Long? = null): ByteArray {
    val obj = JSONObject()
        .put("kind", KIND_GROUP_CARRIER)
        .put("ts", ts ?: System.currentTimeMillis())
    // group is non-nullable here, so the `group` key is always present in a group-carrier body.
    appendGroupTo(obj, group)
    return obj.toString().toByteArray(Charsets.UTF_8)
}

/** Returns the raw `kind` discriminator from a JSON-shaped plaintext blob
 * without a full decode and without validating the value. Returns null when:
 * - plaintext is empty
 * - the first non-whitespace byte isn't `{`
 * - the JSON fails to parse
 * - the JSON carries no `kind` field, or a null one
 */
fun sniffKindFromPlaintext(plaintext: ByteArray): String? {
    // Each early return gives null instead of throwing, so callers can sniff arbitrary bytes.
    if (plaintext.isEmpty()) return null
    var i = 0
    // Skip leading whitespace before the opening bracket.
    while (i < plaintext.size) {
        // Each byte is widened on its own, so a non-ASCII byte becomes a high char that is not
        // whitespace; a body starting with a UTF-8 byte-order mark (first byte 0xEF) therefore
        // returns null here.
        val c = plaintext[i].toInt().toChar()
        // The loop also stops at '[' so that a top-level array is rejected by the '{' check below
        // instead of by the whitespace test.
        if (c == '{' || c == '[') break
        if (!c.isWhitespace()) return null
        i++
    }
    // Input made only of whitespace runs the index to the end and returns null.
    if (i >= plaintext.size) return null
    if (plaintext[i].toInt().toChar() != '{') return null
    return try {
        // The whole blob is parsed, so sniffing costs as much as a full parse; it only skips the
        // kind-specific field reads.
        val obj = JSONObject(String(plaintext, Charsets.UTF_8))
        if (obj.has("kind") && !obj.isNull("kind")) obj.getString("kind") else null
    } catch (_: Throwable) {
        // Any parse failure, including a '{' prefix followed by invalid JSON, becomes null instead
        // of an exception.
        null
    }
}

package com.evlarix.android.net

import org.json.JSONArray
import org.json.JSONObject

const val SENDER_FEATURES_HV = "hv v0.5.27"

const val SENDER_FEATURES_HV_ACK = "hv v0.6.2 ack"

const val MESSAGE_TYPE_LOCATION = "location"

const val MESSAGE_TYPE_VOICE = "voice"

/** Splits a whitespace-separated feature string into its non-empty tokens. */
fun parseFeatureTokens(raw: String?): Set<String> {
    // Null, empty or whitespace-only input gives an empty set instead of a set holding one empty
    // token.
    if (raw.isNullOrBlank()) return emptySet()
    // Trimming first stops a leading space from making an empty first token; for example " hv  ack
    // hv" gives {"hv", "ack"}, with duplicates collapsed.
    return raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.toSet()
}

/**
 * A missing id, requester, target or status throws JSONException. Missing timestamps become 0.
 */
internal fun jsonToRequest(j: JSONObject): ConnectionRequest = ConnectionRequest(
    id = j.getString("id"),
    requester = j.getString("requester"),
    target = j.getString("target"),
    status = j.getString("status"),
    createdAt = j.optLong("createdAt", 0L),
    updatedAt = j.optLong("updatedAt", 0L),
    expiresAt = j.optLong("expiresAt", 0L),
    requesterHandle = if (j.has("requesterHandle") && !j.isNull("requesterHandle"))
        j.getString("requesterHandle") else null,
    targetHandle = if (j.has("targetHandle") && !j.isNull("targetHandle"))
        j.getString("targetHandle") else null,
    introducedViaGroup = if (j.has("introducedViaGroup")
        && !j.isNull("introducedViaGroup")
    ) {
        // If the value is not a JSON object, this gives null instead of throwing.
        j.optJSONObject("introducedViaGroup")?.let {
            IntroducedViaGroup(
                id = it.optString("id", ""),
                name = it.optString("name", "")
            )
        }
    } else null
)

internal fun jsonToChannel(j: JSONObject): WireChannel = WireChannel(
    id = j.getString("id"),
    name = j.optString("name", ""),
    ownerUserid = j.optString("ownerUserid", ""),
    visibility = j.optString("visibility", "private"),
    createdAt = j.optLong("createdAt", 0L),
    myRole = if (j.has("myRole") && !j.isNull("myRole")) j.getString("myRole") else null,
)

internal fun jsonToChannelInvite(j: JSONObject): WireChannelInvite = WireChannelInvite(
    id = j.getString("id"),
    channelId = j.getString("channelId"),
    channelName = if (j.has("channelName") && !j.isNull("channelName"))
        j.getString("channelName") else null,
    channelVisibility = if (j.has("channelVisibility") && !j.isNull("channelVisibility"))
        j.getString("channelVisibility") else null,
    inviter = j.optString("inviter", ""),
    inviterHandle = if (j.has("inviterHandle") && !j.isNull("inviterHandle"))
        j.getString("inviterHandle") else null,
    invitee = j.optString("invitee", ""),
    status = j.optString("status", "pending"),
)

fun parseTeamLocationRecipients(body: String): TeamLocationRecipients {
    val j = JSONObject(body)
    val arr: JSONArray? = j.optJSONArray("recipients")
    // If "recipients" is absent or is not an array, the list is empty.
    val recipients = if (arr == null) emptyList() else {
        (0 until arr.length()).map { arr.getString(it) }
    }
    return TeamLocationRecipients(
        sharing = j.optBoolean("sharing", false),
        policy = j.optString("policy", "admins"),
        recipients = recipients,
    )
}

fun parseTeamLocationSharers(body: String): TeamLocationSharers {
    val j = JSONObject(body)
    val arr: JSONArray? = j.optJSONArray("sharers")
    val sharers = if (arr == null) emptyList() else {
        (0 until arr.length()).map { idx ->
            val o = arr.getJSONObject(idx)
            TeamLocationSharer(
                userid = o.getString("userid"),
                role = o.optString("role", "member"),
            )
        }
    }
    return TeamLocationSharers(
        policy = j.optString("policy", "admins"),
        myRole = j.optString("myRole", "member"),
        sharers = sharers,
    )
}

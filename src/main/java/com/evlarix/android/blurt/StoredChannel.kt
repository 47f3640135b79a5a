package com.evlarix.android.blurt

/**
 * One channel as [ChannelStore] keeps it on disk: the server's snapshot of it, the content key
 * once held ([contentKeyB64], null until then) and the members this device has handed the key to
 * ([keyedMembers]).
 */
data class StoredChannel(
    val id: String,
    val name: String,
    val ownerUserid: String,
    val visibility: ChannelVisibility,
    val myRole: ChannelRole,
    val members: List<ChannelMemberRef>,
    val contentKeyB64: String?,
    val keyedMembers: Set<String>,
)

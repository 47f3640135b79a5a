package com.evlarix.android.blurt

/** One group channel you're in. [contentKeyB64] is null while no content key
 *  is held for the channel. */
data class Channel(
    val id: String,
    val name: String,
    val ownerUserid: String,
    val visibility: ChannelVisibility,
    val myRole: ChannelRole,
    val contentKeyB64: String? = null,
    val members: List<ChannelMemberRef> = emptyList()
)

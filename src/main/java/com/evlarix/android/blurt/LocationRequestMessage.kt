package com.evlarix.android.blurt

/**
 * Body of a location request. [msgId] identifies the request and is echoed
 * back by the answering location message.
 */
data class LocationRequestMessage(
    val ts: Long,
    val msgId: String,
)

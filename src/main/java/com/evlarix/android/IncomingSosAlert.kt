package com.evlarix.android

/**
 * Incoming SOS alert received from another user.
 */
data class IncomingSosAlert(
    val fromUserid: String,
    val fromHandle: String,
    val groupId: String,
    val message: String?,
    val location: LocationData?,
    val receivedAtMs: Long,
)

package com.evlarix.android.net

/**
 * A one-time invite code as represented by the server.
 */
data class Invite(
    val code: String,
    val inviterUserid: String,
    /** Optional note the inviter can attach to a code. */
    val inviteeLabel: String?,
    val redeemedBy: String?,
    val redeemedAt: Long?,
    val createdAt: Long,
    val expiresAt: Long,
    /** URL form of this same code. */
    val url: String,
)

/*
 * Pairs an Invite with the inviter's handle, which may be null.
 */
package com.evlarix.android.net

data class InviteLookup(
    val invite: Invite,
    val inviterHandle: String?,
)

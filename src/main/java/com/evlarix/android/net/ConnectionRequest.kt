package com.evlarix.android.net

/**
 * A connection request between two accounts, identified by their USERIDs,
 * with a lifecycle status and the display handles of both sides.
 */
data class ConnectionRequest(
    val id: String,
    val requester: String,   // Userid of whoever created the request.
    val target: String,      // Userid of the intended recipient.
    /** Lifecycle status of the request. */
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val expiresAt: Long,
    val requesterHandle: String? = null,
    val targetHandle: String? = null,
    /** Group through which this request was introduced, if any. */
    val introducedViaGroup: IntroducedViaGroup? = null
)

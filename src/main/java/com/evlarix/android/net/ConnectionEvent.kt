/*
 * Connection, approval, channel-invite, channel-membership and parental-link events, each carrying
 * the request, invite or user and channel ids its handler needs. Because the class is sealed, a
 * `when` over it can be exhaustive without an else branch.
 */
package com.evlarix.android.net

sealed class ConnectionEvent {
    data class Requested(val request: ConnectionRequest) : ConnectionEvent()
    data class ParentApprovalNeeded(val request: ConnectionRequest) : ConnectionEvent()
    data class ParentApprovalComplete(
        val request: ConnectionRequest,
        val approverUserid: String,
    ) : ConnectionEvent()

    /**
     * Unlike ParentApprovalComplete, the request here may be null, so handlers must cope with a
     * rejection that has no request attached.
     */
    data class ParentApprovalRejected(
        val request: ConnectionRequest?,
        val rejectorUserid: String,
    ) : ConnectionEvent()

    data class Approved(val request: ConnectionRequest) : ConnectionEvent()
    /**
     * Identifies the cancelled request by id alone, not by a full ConnectionRequest.
     */
    data class Cancelled(val requestId: String) : ConnectionEvent()

    data class ChannelInvited(val invite: WireChannelInvite) : ConnectionEvent()
    data class ChannelInviteAccepted(val invite: WireChannelInvite) : ConnectionEvent()
    data class ChannelInviteRevoked(val inviteId: String, val channelId: String) : ConnectionEvent()
    data class ChannelMemberRemoved(val channelId: String, val userid: String) : ConnectionEvent()
    data class ChannelMemberJoined(val channelId: String, val userid: String) : ConnectionEvent()

    /**
     * otherHandle may be null, while ParentalLinkRemoved carries only the two user ids.
     */
    data class ParentalLinkAdded(
        val childUserid: String,
        val parentUserid: String,
        val otherHandle: String?,
    ) : ConnectionEvent()

    data class ParentalLinkRemoved(
        val childUserid: String,
        val parentUserid: String,
    ) : ConnectionEvent()
}

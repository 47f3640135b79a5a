package com.evlarix.android.blurt

/**
 * Pure rule functions backing the group-channel flows, free of Android types
 * so they can be unit-tested directly.
 */
object ChannelFlows {

    /** A channel is post-able iff a non-empty content key is held for it. */
    fun hasContentKey(channel: Channel?): Boolean = !channel?.contentKeyB64.isNullOrEmpty()

    /** Owner or admin. */
    fun canAdminister(role: ChannelRole): Boolean = role == ChannelRole.OWNER || role == ChannelRole.ADMIN

    /** Members (other than self) not yet in [alreadyKeyed], without duplicates. */
    fun membersNeedingKey(
        roster: List<ChannelMemberRef>,
        selfUserid: String,
        alreadyKeyed: Set<String>
    ): List<String> = roster.asSequence()
        .map { it.userid }
        .filter { it != selfUserid && it !in alreadyKeyed }
        .distinct()
        .toList()

    /** Per-recipient broadcast targets: every member except the sender,
     *  without duplicates. */
    fun deliverableRecipients(roster: List<ChannelMemberRef>, senderUserid: String): List<String> =
        roster.asSequence().map { it.userid }.filter { it != senderUserid }.distinct().toList()

    /** Whether an invite is still pending. */
    fun isActionableInvite(invite: ChannelInvite): Boolean = invite.status == "pending"
}

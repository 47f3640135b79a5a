package com.evlarix.android.blurt

object GroupFlows {
    /**
     * Self is never reported missing. A null selfUserid excludes no one. Duplicate userids keep
     * their first roster entry.
     */
    fun missingMembers(
        roster: List<GroupDescriptorMember>,
        approvedUserids: Set<String>,
        selfUserid: String?,
    ): List<GroupDescriptorMember> =
        roster.filter { it.userid != selfUserid && it.userid !in approvedUserids }
            .distinctBy { it.userid }

    fun needsGroupRequest(
        roster: List<GroupDescriptorMember>,
        approvedUserids: Set<String>,
        selfUserid: String?,
    ): Boolean = missingMembers(roster, approvedUserids, selfUserid).isNotEmpty()

    /**
     * Members other than self that are neither approved nor pending, one per userid.
     */
    fun computeUnknownMembers(
        roster: List<GroupDescriptorMember>,
        approvedUserids: Set<String>,
        pendingUserids: Set<String>,
        selfUserid: String?,
    ): List<GroupDescriptorMember> =
        roster.filter {
            // A member listed as both approved and pending counts as approved, so it is excluded
            // here.
            it.userid != selfUserid &&
                it.userid !in approvedUserids &&
                it.userid !in pendingUserids
        }.distinctBy { it.userid }

    /**
     * Members that should receive a GroupDescriptor copy.
     * Excludes self and members not in [approvedUserids].
     */
    fun deliverableMembers(
        roster: List<GroupDescriptorMember>,
        approvedUserids: Set<String>,
        selfUserid: String?,
    ): List<GroupDescriptorMember> =
        roster.filter { it.userid != selfUserid && it.userid in approvedUserids }
            .distinctBy { it.userid }

    /**
     * Only id, name, owner, members and version are carried. The safety-circle flag, permissions
     * and timestamps stay local.
     */
    fun buildGroupDescriptor(group: ContactGroup): GroupDescriptor = GroupDescriptor(
        id = group.groupId,
        name = group.name,
        owner = group.ownerUserid,
        members = group.members.map { GroupDescriptorMember(it.userid, it.displayName) },
        version = group.version,
    )

    /**
     * A received group never becomes the safety circle and starts with no per-contact permissions.
     */
    fun descriptorToContactGroup(
        descriptor: GroupDescriptor,
        createdAtMs: Long,
        updatedAtMs: Long,
    ): ContactGroup = ContactGroup(
        groupId = descriptor.id,
        name = descriptor.name,
        ownerUserid = descriptor.owner,
        members = descriptor.members.map { GroupMember(it.userid, it.displayName) },
        version = descriptor.version,
        isSafetyCircle = false,
        perContactPermissions = emptyMap(),
        createdAtMs = createdAtMs,
        updatedAtMs = updatedAtMs,
    )

    /** Returns true when a descriptor should replace the local copy. Higher version wins. */
    fun shouldUpsertGroup(existing: ContactGroup?, descriptor: GroupDescriptor): Boolean {
        // A group not stored locally is always accepted, whatever its version.
        if (existing == null) return true
        // Equal versions do not replace; stored 3 with incoming 3 gives false, incoming 4 gives
        // true.
        return descriptor.version > existing.version
    }

    /**
     * Decides whether to persist a descriptor synchronously on receive.
     * Returns false when [hasMissingMembers]; otherwise defers to [shouldUpsertGroup].
     */
    fun shouldPersistOnReceive(
        existing: ContactGroup?,
        descriptor: GroupDescriptor,
        hasMissingMembers: Boolean,
    ): Boolean {
        // Missing members block persisting even for a group not yet stored.
        if (hasMissingMembers) return false
        return shouldUpsertGroup(existing, descriptor)
    }

    /**
     * Parses (heuristically) whether an incoming plaintext payload began with `[` or `{`.
     */
    fun payloadEmbedsDescriptorInline(plaintext: ByteArray): Boolean {
        // Skip leading whitespace bytes
        for (b in plaintext) {
            // Each byte is read as one char, so only the first non-whitespace byte decides; "  {"
            // gives true.
            val c = b.toInt().toChar()
            if (c.isWhitespace()) continue
            return c == '[' || c == '{'
        }
        // Empty or all-whitespace input gives false.
        return false
    }
}

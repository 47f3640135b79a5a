/*
 * Provides pure functions over ContactGroup lists and userid collections. They pick the current
 * SOS group, resolve its name, order and diff its members, and summarise it as a one-line label.
 */
package com.evlarix.android.blurt

/**
 * Pure helpers for setting up the SOS group (the Safety Circle).
 */
object SafetyCircleSetup {
    const val DEFAULT_SOS_GROUP_NAME = "SOS Group"

    fun resolveCurrentSosGroup(groups: List<ContactGroup>): ContactGroup? =
        groups.sortedBy { it.createdAtMs }.firstOrNull { it.isSafetyCircle }

    fun hasSosGroup(groups: List<ContactGroup>): Boolean =
        resolveCurrentSosGroup(groups) != null

    fun resolveSosGroupName(rawName: String?): String {
        val trimmed = rawName?.trim().orEmpty()
        // Null, empty and whitespace-only names all fall back to the default name.
        return trimmed.ifEmpty { DEFAULT_SOS_GROUP_NAME }
    }

    fun orderedMemberUserids(ownerUserid: String, selectedUserids: Collection<String>): List<String> {
        // The linked set puts the owner first, keeps selection order, and drops duplicates and
        // empty ids.
        val ordered = linkedSetOf<String>()
        ordered.add(ownerUserid)
        selectedUserids.forEach { if (it.isNotEmpty()) ordered.add(it) }
        return ordered.toList()
    }

    fun membershipDiff(
        existing: ContactGroup?,
        selected: Collection<String>,
        ownerUserid: String,
    ): MembershipDiff {
        val currentNonOwner = existing?.members
            ?.map { it.userid }
            ?.filter { it != ownerUserid }
            ?.toSet()
            ?: emptySet()
        val selectedNonOwner = selected
            .filter { it != ownerUserid && it.isNotEmpty() }
            .toCollection(LinkedHashSet())
        // The first list holds ids to add and the second holds ids to remove; the owner is never
        // in either. Example: existing {owner, a, b} with selected [b, c] gives add [c] and remove
        // [a].
        return MembershipDiff(
            selectedNonOwner.filter { it !in currentNonOwner },
            (existing?.members?.map { it.userid } ?: emptyList())
                .filter { it != ownerUserid && it !in selectedNonOwner }
                .distinct(),
        )
    }

    /**
     * Build the initial selection from the existing group's non-owner members.
     */
    fun initialSelection(existing: ContactGroup?, ownerUserid: String): Set<String> =
        existing?.members
            ?.map { it.userid }
            ?.filter { it != ownerUserid }
            ?.toSet()
            ?: emptySet()

    fun sosGroupSummary(group: ContactGroup?): String? {
        if (group == null) return null
        val n = group.members.size
        // The count is the full member list, owner included if present. Three members give "SOS
        // Group · 3 members"; one member gives "· 1 member".
        return "${group.name} · $n member${if (n == 1) "" else "s"}"
    }
}

package com.evlarix.android.blurt

/**
 * createdAtMs and updatedAtMs come after defaulted fields, so callers skipping the flags must pass
 * the timestamps by name.
 */
data class ContactGroup(
    val groupId: String,
    val name: String,
    val ownerUserid: String,
    val members: List<GroupMember>,
    val version: Int,
    /** Marks the group as the safety circle. */
    val isSafetyCircle: Boolean = false,
    /** Per-contact permissions. */
    val perContactPermissions: Map<String, ContactPermissions> = emptyMap(),
    /** Opt-in: extra SOS audio every 15 seconds. */
    val sosAudioEvery15s: Boolean = false,
    val createdAtMs: Long,
    val updatedAtMs: Long
)

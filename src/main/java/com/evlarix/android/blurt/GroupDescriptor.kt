/*
 * Holds a group's id, name, owner, members and version as one immutable value.
 */
package com.evlarix.android.blurt

data class GroupDescriptor(
    val id: String,
    val name: String,
    val owner: String,
    val members: List<GroupDescriptorMember>,
    val version: Int
)

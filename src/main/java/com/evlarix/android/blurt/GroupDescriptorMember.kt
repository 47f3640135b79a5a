/*
 * Member entry, user id plus display name, carried in a group descriptor.
 */
package com.evlarix.android.blurt

data class GroupDescriptorMember(
    val userid: String,
    val displayName: String,
)

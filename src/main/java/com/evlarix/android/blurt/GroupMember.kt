/*
 * Group member as stored locally: user id plus display name.
 */
package com.evlarix.android.blurt

data class GroupMember(
    val userid: String,
    val displayName: String,
)

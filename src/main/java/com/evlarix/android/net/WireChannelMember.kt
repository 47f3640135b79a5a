/*
 * Immutable member record holding userid, role and a Long joinedAt, all non-null.
 */
package com.evlarix.android.net

data class WireChannelMember(
    val userid: String,
    val role: String,
    val joinedAt: Long,
)

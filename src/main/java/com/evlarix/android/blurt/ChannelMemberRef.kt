/*
 * Pairs a member userid with a role; ChannelFlows reads only the userid.
 */
package com.evlarix.android.blurt

data class ChannelMemberRef(val userid: String, val role: ChannelRole)

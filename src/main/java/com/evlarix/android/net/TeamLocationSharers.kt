/*
 * Groups a policy string, a myRole string and a list of TeamLocationSharer entries.
 */
package com.evlarix.android.net

data class TeamLocationSharers(
    val policy: String,
    val myRole: String,
    val sharers: List<TeamLocationSharer>,
)

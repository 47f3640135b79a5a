/*
 * Pairs a userid with a role string; neither field accepts null.
 */
package com.evlarix.android.net

data class TeamLocationSharer(
    val userid: String,
    val role: String,
)

package com.evlarix.android.net

/** The group (channel) [id]/[name] through which a connection request was introduced. */
data class IntroducedViaGroup(
    val id: String,
    val name: String,
)

/*
 * Immutable channel record; only myRole may be null, and no field has a default.
 */
package com.evlarix.android.net

data class WireChannel(
    val id: String,
    val name: String,
    val ownerUserid: String,
    val visibility: String,
    val createdAt: Long,
    val myRole: String?,
)

package com.evlarix.android

/**
 * One failed cutover attempt for [userid] at [atMs], with its [reason].
 */
data class CutoverFailure(
    val userid: String,
    val atMs: Long,
    val reason: String,
    val apiUnsupported: Boolean,
)

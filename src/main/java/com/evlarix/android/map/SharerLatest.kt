package com.evlarix.android.map

/**
 * The most recent received position for one sharer.
 */
data class SharerLatest(
    val userid: String,
    val lat: Double,
    val lng: Double,
    val accuracyM: Float?,
    val receivedAtMs: Long,
)

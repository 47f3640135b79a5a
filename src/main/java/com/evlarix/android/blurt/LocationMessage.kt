package com.evlarix.android.blurt

/**
 * Body of a location message. [inResponseTo] carries the msgId of the request
 * it answers, when there is one.
 */
data class LocationMessage(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float? = null,
    val ts: Long,
    val inResponseTo: String? = null,
)

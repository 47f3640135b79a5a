package com.evlarix.android.blurt

/**
 * A location fix attached to a SOS: latitude, longitude and optional accuracy in meters.
 */
data class SosLocation(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float? = null,
)

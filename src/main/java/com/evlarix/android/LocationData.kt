package com.evlarix.android

/**
 * A location payload.
 */
data class LocationData(val latitude: Double, val longitude: Double, val accuracyM: Float?)

package com.evlarix.android.ads

/**
 * Geo parameters of an ad request. For off, no coords are sent (null).
 */
data class AdGeoParams(
    val lat: Double?,
    val lon: Double?,
)

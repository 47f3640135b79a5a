package com.evlarix.android.ads

/**
 * AdLocationConsent — stable wire values of the geolocation level.
 * An unknown value is treated as off.
 */
enum class AdLocationConsent(val wire: String) {
    OFF("off"),
    APPROXIMATE("coarse"),
    PRECISE("precise");

    companion object {
        /**
         * A null input also yields OFF. APPROXIMATE is matched by its wire value "coarse", not by
         * its enum name.
         */
        fun fromWire(s: String?): AdLocationConsent = when (s) {
            "coarse" -> APPROXIMATE
            "precise" -> PRECISE
            else -> OFF
        }
    }
}

/** Rounding to 2 decimal places. */
fun roundCoarse(d: Double): Double = Math.round(d * 100.0) / 100.0

/** Apply the geolocation level to an ad request. */
fun adGeoParamsFor(level: AdLocationConsent, lat: Double?, lon: Double?): AdGeoParams {
    if (level == AdLocationConsent.OFF) return AdGeoParams(null, null)
    // A lone coordinate is never sent: both go out or neither does.
    if (lat == null || lon == null) return AdGeoParams(null, null)
    return when (level) {
        // Rounds to two decimals, e.g. 55.7558 becomes 55.76.
        AdLocationConsent.APPROXIMATE -> AdGeoParams(roundCoarse(lat), roundCoarse(lon))
        AdLocationConsent.PRECISE -> AdGeoParams(lat, lon)
        // This branch is unreachable after the early return; it is listed so the when stays
        // exhaustive.
        AdLocationConsent.OFF -> AdGeoParams(null, null)
    }
}

/** Geo parameters for a beacon: always rounded, even with PRECISE. */
fun adBeaconGeoParamsFor(level: AdLocationConsent, lat: Double?, lon: Double?): AdGeoParams {
    if (level == AdLocationConsent.OFF) return AdGeoParams(null, null)
    if (lat == null || lon == null) return AdGeoParams(null, null)
    return AdGeoParams(roundCoarse(lat), roundCoarse(lon))
}

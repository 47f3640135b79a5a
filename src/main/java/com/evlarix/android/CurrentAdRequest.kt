package com.evlarix.android

import com.evlarix.android.ads.AdLocationConsent
import com.evlarix.android.ads.adGeoParamsFor
import com.evlarix.android.net.EvlarixClient

/**
 * Fetches the current ad, passing the user's consent choice and, only
 * when that choice isn't OFF, their last-known location. Null when no ad is served.
 */
internal suspend fun currentAdRequest(model: EvlarixViewModel): EvlarixClient.RawAdCreative? {
    val consent = model._state.value.adLocationConsent
    // A blank user id is sent as null, the same as having no identity.
    val uid = model._state.value.identity?.userid?.takeIf { it.isNotBlank() }

    val location = if (consent != AdLocationConsent.OFF) model.lastKnownLocationOrNull() else null
    val geo = adGeoParamsFor(
        level = consent,
        lat = location?.latitude,
        lon = location?.longitude,
    )
    // The coordinates sent are the ones adGeoParamsFor returns for this consent, not the raw
    // location.
    return model.client.fetchCurrentAd(uid, consent.wire, geo.lat, geo.lon)
}

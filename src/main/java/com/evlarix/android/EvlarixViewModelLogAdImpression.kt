package com.evlarix.android

import com.evlarix.android.ads.AdLocationConsent
import com.evlarix.android.ads.adBeaconGeoParamsFor
import com.evlarix.android.net.EvlarixClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any failure, including a missing location or a failed request, ends the call quietly without
 * touching state.
 */
internal suspend fun EvlarixViewModel.logAdImpression(
    consent: AdLocationConsent,
    client: EvlarixClient,
    adId: String,
    uid: String,
) {
    // Failures are swallowed; the impression is fire-and-forget.
    runCatching {
        // A location is only looked up when consent allows it.
        val loc = if (consent != AdLocationConsent.OFF) lastKnownLocationOrNull() else null
        // With consent OFF, or no known fix, latitude and longitude are passed as null.
        val geo = adBeaconGeoParamsFor(consent, loc?.latitude, loc?.longitude)
        // The network request runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            postAdImpressionRequest(client, adId, uid, geo)
        }
    }
}

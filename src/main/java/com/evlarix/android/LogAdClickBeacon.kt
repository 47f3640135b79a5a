package com.evlarix.android

import android.location.Location

import com.evlarix.android.ads.AdLocationConsent
import com.evlarix.android.ads.adBeaconGeoParamsFor
import com.evlarix.android.net.EvlarixClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the click beacon for an ad; best-effort, failures are swallowed.
 *
 * Unless [consent] is [AdLocationConsent.OFF], the last known location is looked
 * up via [EvlarixViewModel.lastKnownLocationOrNull]; [adBeaconGeoParamsFor]
 * decides what of it is sent. The request itself runs on [Dispatchers.IO].
 */
internal suspend fun logAdClickBeacon(
    consent: AdLocationConsent,
    model: EvlarixViewModel,
    client: EvlarixClient,
    adId: String,
    uid: String?,
    hotspotLabel: String?,
) {
    // runCatching catches every Throwable, so lookup or network errors never reach the caller.
    runCatching {
        // With consent OFF, no location lookup is made and location stays null.
        val location: Location? =
            if (consent != AdLocationConsent.OFF) model.lastKnownLocationOrNull() else null
        // A null location passes null latitude and longitude to adBeaconGeoParamsFor.
        val geo = adBeaconGeoParamsFor(consent, location?.latitude, location?.longitude)
        withContext(Dispatchers.IO) {
            postAdClickRequest(client, adId, uid, hotspotLabel, geo)
        }
    }
}

package com.evlarix.android

import com.evlarix.android.ads.AdGeoParams
import com.evlarix.android.net.EvlarixClient

/**
 * Posts an ad click via [EvlarixClient.postAdClick], passing the latitude and
 * longitude from [geo].
 */
internal suspend fun postAdClickRequest(
    client: EvlarixClient,
    adId: String,
    uid: String?,
    hotspotLabel: String?,
    geo: AdGeoParams,
) {
    // The coordinates are forwarded exactly as held in geo; no consent check happens here.
    client.postAdClick(adId, uid, hotspotLabel, geo.lat, geo.lon)
}

package com.evlarix.android

import com.evlarix.android.ads.AdGeoParams
import com.evlarix.android.net.EvlarixClient

/**
 * Posts an ad impression via [EvlarixClient.postAdImpression], passing the
 * latitude and longitude from [geo].
 */
internal suspend fun postAdImpressionRequest(
    client: EvlarixClient,
    adId: String,
    uid: String?,
    geo: AdGeoParams,
) {
    // Unlike clicks, no hotspot label is sent, only the ad id, uid and coordinates.
    client.postAdImpression(adId, uid, geo.lat, geo.lon)
}

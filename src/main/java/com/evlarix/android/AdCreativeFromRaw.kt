package com.evlarix.android

import com.evlarix.android.net.EvlarixClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The creative [raw] describes, with its `hotspotsJson` and `legacyActionJson` parsed; null when
 * either can't be read, e.g. an action of a type [parseActionJson] doesn't know: such a creative
 * is skipped.
 */
internal fun adCreativeFrom(raw: EvlarixClient.RawAdCreative): AdCreative? = runCatching {
    val hotspots = JSONArray(raw.hotspotsJson).let { arr ->
        List(arr.length()) { i ->
            val h = arr.getJSONObject(i)
            val region = h.optJSONObject("region")?.let {
                AdRegion(
                    it.getDouble("left").toFloat(),
                    it.getDouble("top").toFloat(),
                    it.getDouble("right").toFloat(),
                    it.getDouble("bottom").toFloat(),
                )
            }
            AdHotspot(
                region = region ?: AdRegion(0f, 0f, 1f, 1f),
                label = if (h.isNull("label")) null else h.getString("label"),
                action = parseActionJson(h.getJSONObject("action")),
                attachLocation = h.optBoolean("attachLocation", false),
            )
        }
    }
    AdCreative(
        id = raw.id,
        imageUri = raw.imageUrl,
        brandLine = raw.brandLine,
        tagline = raw.tagline,
        hotspots = hotspots,
        legacyAction = raw.legacyActionJson?.let { parseActionJson(JSONObject(it)) },
        advertiserLabel = raw.advertiserLabel,
    )
}.getOrNull()

/**
 * What a tap at ([x], [y]), in 0..1 of the banner, lands on: the first hotspot whose region holds
 * the point, else the whole-banner [AdCreative.legacyAction] (without a label), else null.
 */
internal fun AdCreative.hotspotAt(x: Float, y: Float): AdHotspot? =
    hotspots.firstOrNull { x in it.region.left..it.region.right && y in it.region.top..it.region.bottom }
        ?: legacyAction?.let { AdHotspot(action = it) }

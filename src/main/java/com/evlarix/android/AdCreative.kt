package com.evlarix.android

/**
 * One ad banner: an image plus what it's about, plus where to tap.
 * [brandLine]/[tagline] describe the ad in text. [id] identifies the creative, and [imageUri]
 * is the URI of the ad's image — null when it doesn't have one.
 *
 * [hotspots] is the list of tappable regions on the image (see [AdHotspot]). [legacyAction] is a
 * whole-banner action, null when there is none.
 *
 * [advertiserLabel] identifies who placed this ad, null when unknown.
 */
data class AdCreative(
    val id: String = "house",
    val imageUri: String? = null,
    val brandLine: String,
    val tagline: String,
    val hotspots: List<AdHotspot> = emptyList(),
    val legacyAction: AdAction? = null,
    val advertiserLabel: String? = null,
)

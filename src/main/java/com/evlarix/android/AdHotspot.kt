package com.evlarix.android

/**
 * One tappable region of an ad image and what tapping it does. [region] is where on the image
 * the tap counts (see [AdRegion]); by default the whole image. [label] is short text for the
 * region; null means none. [action] is what happens when the tap lands inside [region].
 *
 * [attachLocation] asks to attach the user's location when the action is taken. Off by default.
 */
data class AdHotspot(
    val region: AdRegion = AdRegion(0f, 0f, 1f, 1f),
    val label: String? = null,
    val action: AdAction,
    val attachLocation: Boolean = false,
)

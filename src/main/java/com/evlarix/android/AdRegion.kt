package com.evlarix.android

/** A rectangle on the ad image in normalized 0..1 coordinates, independent of the rendered size. */
data class AdRegion(val left: Float, val top: Float, val right: Float, val bottom: Float)

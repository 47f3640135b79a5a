/*
 * Immutable location point holding coordinates, an optional accuracy and a reception timestamp.
 */
package com.evlarix.android

data class LocationPoint(
  val lat: Double,
  val lng: Double,
  val accuracyM: Float?,
  val receivedAtMs: Long,
)

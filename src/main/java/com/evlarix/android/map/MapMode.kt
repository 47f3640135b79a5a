package com.evlarix.android.map

/**
 * The map renderings.
 */
enum class MapMode { ReceivedLocation, MyLocation, AllLocations, Team }

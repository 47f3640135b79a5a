package com.evlarix.android

/**
 * What a tap on a hotspot does.
 */
sealed interface AdAction {
    /** Opens a temporary connection to the user identified by [targetUserid]. */
    data class TempConnection(val targetUserid: String) : AdAction

    /** Opens [url]. */
    data class Url(val url: String) : AdAction

    /** Calls [number]. */
    data class Tel(val number: String) : AdAction

    /**
     * Directions to [lat],[lng]. [label], if present, is a human-readable name for what the
     * pin marks (e.g. "Ficticia S.A.").
     */
    data class Directions(val lat: Double, val lng: Double, val label: String? = null) : AdAction
}

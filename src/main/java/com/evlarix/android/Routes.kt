/*
 * Holds navigation route patterns, where braces mark a path argument, alongside builders that fill
 * that argument with a concrete id, so each builder's prefix must match its pattern.
 */
package com.evlarix.android

/** Navigation route constants. */
internal object Routes {
    const val SEND = "send"
    const val USER_DETAIL = "user_detail/{userid}"
    const val CHILD_DETAIL = "child_detail/{childUserid}"
    const val COMPOSE_OPTIONS = "compose_options/{userid}"
    const val HISTORY = "history"
    const val SETTINGS = "settings"
    const val TALK = "talk"
    const val MAP = "map/{userid}"

    /** Single-location viewer route for the given userid. */
    fun map(userid: String) = "map/$userid"
    const val MY_LOCATION_MAP = "my_location_map"
    const val ALL_LOCATIONS_MAP = "all_locations_map"

    /**
     * For example, userDetail("u1") yields "user_detail/u1", which the USER_DETAIL pattern matches
     * with userid set to "u1".
     */
    fun userDetail(userid: String) = "user_detail/$userid"
    fun childDetail(childUserid: String) = "child_detail/$childUserid"
    fun composeOptions(userid: String) = "compose_options/$userid"
}

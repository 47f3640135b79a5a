/*
 * Channel roles with their wire strings; fromWire maps null or any unrecognised string to MEMBER.
 */
package com.evlarix.android.blurt

enum class ChannelRole(val wire: String) {
    OWNER("owner"),
    ADMIN("admin"),
    MEMBER("member");

    companion object {
        fun fromWire(s: String?): ChannelRole = when (s) {
            "owner" -> OWNER
            "admin" -> ADMIN
            else -> MEMBER
        }
    }
}

package com.evlarix.android.blurt

/**
 * Channel visibility with its wire string. Anything other than
 * `"public"` is read as `PRIVATE`.
 */
enum class ChannelVisibility(val wire: String) {
    PUBLIC("public"),
    PRIVATE("private");

    companion object {
        /**
         * Null, absent, or any other string, including "PUBLIC", yields PRIVATE.
         */
        fun fromWire(s: String?): ChannelVisibility = if (s == "public") PUBLIC else PRIVATE
    }
}

package com.evlarix.android.crypto

/** User-facing texts for the TCAE1 hard cutover. */
object CutoverMessages {

    /** Shown when [userid] has published no X25519 key and nothing is pinned for them. */
    fun peerNotCutOver(userid: String): String =
        "Not delivered — $userid hasn't updated Evlarix yet, so encryption can't be set up. " +
            "Ask them to update the app."
}

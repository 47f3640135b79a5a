package com.evlarix.android.sos

/** How audio evidence is gathered while an SOS is active. */
object SosAudioPolicy {
    enum class SosAudioMode {
        /** A clip goes out every 15 seconds (the circle opted in). */
        EVERY_15S,

        /** Clips go out only when the user records one. */
        MANUAL,
    }
}

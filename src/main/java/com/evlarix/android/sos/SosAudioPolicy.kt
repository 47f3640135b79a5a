package com.evlarix.android.sos

import com.evlarix.android.blurt.ContactGroup

/** How audio evidence is gathered while an SOS is active. */
object SosAudioPolicy {
    enum class SosAudioMode {
        /** A clip goes out every 15 seconds (the circle opted in). */
        EVERY_15S,

        /** Clips go out only when the user records one. */
        MANUAL,
    }

    /**
     * The mode for an SOS fired against [circle]: none without the user's audio-evidence consent,
     * every 15 s when the circle opted in ([ContactGroup.sosAudioEvery15s]), manual otherwise.
     */
    fun modeFor(evidenceEnabled: Boolean, circle: ContactGroup?): SosAudioMode? = when {
        !evidenceEnabled -> null
        circle?.sosAudioEvery15s == true -> SosAudioMode.EVERY_15S
        else -> SosAudioMode.MANUAL
    }
}

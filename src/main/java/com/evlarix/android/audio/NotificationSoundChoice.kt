package com.evlarix.android.audio

/**
 * Which audible cue announces an incoming message (and voices the boundary beeps).
 */
enum class NotificationSoundChoice(val label: String) {
    WALKIE_SQUELCH("Walkie-talkie squelch"),
    CUSTOM_MORSE("Morse of my own text"),
    PICKED_FILE("A sound file I pick"),
    ;

    companion object {
        /** Matches the constant name exactly; null or unknown names give [WALKIE_SQUELCH]. */
        fun fromName(name: String?): NotificationSoundChoice =
            entries.firstOrNull { it.name == name } ?: WALKIE_SQUELCH
    }
}

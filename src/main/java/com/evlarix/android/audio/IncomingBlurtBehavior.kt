/*
 * Lists the four ways the app can react to an incoming blurt, each with a label and description
 * for display, and turns a stored name back into an entry, falling back to immediate playback.
 */
package com.evlarix.android.audio

/**
 * What the app does when an incoming blurt arrives.
 */
enum class IncomingBlurtBehavior(
    val label: String,
    val description: String,
) {
    PLAY_IMMEDIATELY(
        "Play immediately",
        "Auto-play the audio blurt as soon as it arrives.  Best for trusted contacts.",
    ),
    NOTIFY_SOUND(
        "Play a notification sound",
        "Plays the chosen alert sound.  Tap the row in History to play the blurt.",
    ),
    VIBRATE(
        "Vibrate (2 short pulses)",
        "Short haptic alert; nothing audible.",
    ),
    NOTHING(
        "Silent",
        "Just adds the blurt to History.  No sound, no vibration.",
    ),
    ;

    companion object {
        val DEFAULT: IncomingBlurtBehavior = PLAY_IMMEDIATELY

        /**
         * Matches the exact, case-sensitive enum name, so null, unknown or differently cased names
         * all give DEFAULT.
         */
        fun fromName(name: String?): IncomingBlurtBehavior =
            entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}

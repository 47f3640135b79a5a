package com.evlarix.android.audio

/**
 * Pure-Kotlin momentary/toggle PTT state machine, independent of Android.
 *
 * - [Mode.MOMENTARY] starts on ACTION_DOWN and stops on ACTION_UP (push-to-talk
 *   hold-to-transmit).
 * - [Mode.TOGGLE] one press starts, the next press stops.
 */
class BtPttController(var mode: Mode = DEFAULT_MODE) {

    enum class Mode { MOMENTARY, TOGGLE }

    enum class ButtonEvent { DOWN, UP }
    enum class PttAction { StartTransmit, StopTransmit, None }

    /** True between a StartTransmit and the matching StopTransmit decision. */
    var transmitting: Boolean = false
        private set

    fun onButtonEvent(event: ButtonEvent): PttAction = when (mode) {
        Mode.MOMENTARY -> when (event) {
            // A second DOWN while held yields None, so a hold starts transmitting only once.
            ButtonEvent.DOWN -> if (!transmitting) {
                transmitting = true
                PttAction.StartTransmit
            } else {
                PttAction.None
            }
            // An UP with no matching DOWN, e.g. after reset() mid-hold, is ignored.
            ButtonEvent.UP -> if (transmitting) {
                transmitting = false
                PttAction.StopTransmit
            } else {
                PttAction.None
            }
        }
        Mode.TOGGLE -> when (event) {
            ButtonEvent.DOWN -> if (transmitting) {
                transmitting = false
                PttAction.StopTransmit
            } else {
                transmitting = true
                PttAction.StartTransmit
            }
            // In toggle mode, releases carry no meaning; each DOWN flips the state.
            ButtonEvent.UP -> PttAction.None
        }
    }

    /**
     * Clears state without emitting StopTransmit; callers stop any transmission themselves.
     */
    fun reset() {
        transmitting = false
    }

    companion object {
        val DEFAULT_MODE: Mode = Mode.MOMENTARY

        /**
         * Exact, case-sensitive match on the constant name; null or unknown names fall back to
         * MOMENTARY.
         */
        fun modeFromName(name: String?): Mode =
            Mode.entries.firstOrNull { it.name == name } ?: DEFAULT_MODE

        /**
         * The mode the headset button is armed with for [activeChannel] (a mode's name, see
         * UiState.activeChannel); null while no push-to-talk channel is active.
         */
        fun modeFor(activeChannel: String?): Mode? = activeChannel?.let(::modeFromName)
    }
}

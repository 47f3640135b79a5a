package com.evlarix.android.ui

/** The three on-screen surfaces the trigger control can show. */
enum class SosTriggerSurface {
    /** The compact pill. */
    COMPACT_PILL,

    /** The expanded button. */
    EXPANDED_BUTTON,

    /** The banner shown while SOS mode is active. */
    ACTIVE_BANNER,
}

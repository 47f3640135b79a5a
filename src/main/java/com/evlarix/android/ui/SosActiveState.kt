package com.evlarix.android.ui

/**
 * Pure-data model for the SOS status pill + its confirm-off panel.
 *
 * Two surfaces: an active pill, and an expandable confirm-off panel.
 */
data class SosActiveState(
    /** When true, the confirm-off panel is shown. */
    val confirmingOff: Boolean = false,
) {
    /**
     * These return the same instance when already in the target state. In contrast, toggle always
     * produces a copy.
     */
    fun expandConfirm(): SosActiveState = if (confirmingOff) this else copy(confirmingOff = true)

    fun collapse(): SosActiveState = if (!confirmingOff) this else copy(confirmingOff = false)

    fun toggle(): SosActiveState = copy(confirmingOff = !confirmingOff)

    companion object {
        val Pill: SosActiveState = SosActiveState(confirmingOff = false)
    }
}

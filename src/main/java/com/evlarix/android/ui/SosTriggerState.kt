package com.evlarix.android.ui

/**
 * The pure UI model of the SOS mode trigger control.
 *
 * This model holds only the expanded flag and its transitions; the
 * resolved surface is computed from it plus the SOS-active flag by
 * [resolveSosTriggerSurface].
 */
data class SosTriggerState(
    /** True once the user has tapped the compact pill to reveal the
     *  expanded button. Reset on collapse. */
    val expanded: Boolean = false,
) {
    /** Show the expanded button. A no-op if already expanded. */
    fun expand(): SosTriggerState = if (expanded) this else copy(expanded = true)

    /** Collapse back to the compact pill. A no-op if already collapsed. */
    fun collapse(): SosTriggerState = if (!expanded) this else copy(expanded = false)

    /** Flip the expanded flag. */
    fun toggle(): SosTriggerState = copy(expanded = !expanded)

    /**
     * Collapsed is the same value as SosTriggerState(). expand() and collapse() return the
     * receiver itself when nothing changes, while toggle() always builds a new copy.
     */
    companion object {
        /** The default: collapsed. */
        val Collapsed = SosTriggerState()
    }
}

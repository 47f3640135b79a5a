package com.evlarix.android.ui

/**
 * The pure UI model of the expandable safety-circle section in Settings.
 *
 * This model holds only the expanded flag and its collapsed default.
 */
data class SosSectionState(
    /** True once the user has expanded the section. */
    val expanded: Boolean = false,
) {
    /** Flip the expanded flag. */
    fun toggle(): SosSectionState = copy(expanded = !expanded)

    /**
     * Collapsed equals SosSectionState(), so as a data class it compares equal to any unexpanded
     * state.
     */
    companion object {
        /** Folded by default. */
        val Collapsed = SosSectionState()
    }
}

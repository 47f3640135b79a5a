package com.evlarix.android.ui

/**
 * Pure reducer for the expanded state of the Groups section; it starts
 * collapsed.
 */
data class GroupsSectionState(val expanded: Boolean = false) {
    /**
     * Returns a new instance and never modifies the receiver.
     */
    fun toggle(): GroupsSectionState = copy(expanded = !expanded)

    companion object {
        val Collapsed: GroupsSectionState = GroupsSectionState(expanded = false)
    }
}

package com.evlarix.android.ui

/**
 * Resolved vertical placement for the confirm buttons relative to the
 * main-action button.
 */
data class ConfirmButtonPlacement(
    val side: ConfirmAnchorSide,
    /** Vertical gap between the main-action button and the button Row, in dp. */
    val gapDp: Int,
    /** Vertical offset, in dp. */
    val offsetYDp: Int,
)

package com.evlarix.android.ui

/** Side of the main-action button that hosts the buttons. */
enum class ConfirmAnchorSide { BELOW, ABOVE }

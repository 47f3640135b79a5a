package com.evlarix.android.ui

/** SOS surface to render: the active pill or the turn-off confirmation. */
enum class SosActiveSurface { ACTIVE_PILL, TURN_OFF_CONFIRM }

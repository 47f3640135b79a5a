package com.evlarix.android

/** Plays [after] notification beeps. */
internal fun EvlarixViewModel.dispatchIncomingNotificationBeeps(after: Int) {
    // Does no count check itself; playback calls it only when after is positive.
    playBeeps(after)
}

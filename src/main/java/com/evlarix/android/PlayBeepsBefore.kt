package com.evlarix.android

// Plays the beeps for [before] when a recording starts.
internal fun EvlarixViewModel.playBeepsBefore(before: Int) = playBeeps(before)

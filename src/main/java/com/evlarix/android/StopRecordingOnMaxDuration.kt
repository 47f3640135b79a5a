package com.evlarix.android

/** stopRecordingOnMaxDuration — flag the max-duration hit, then stop and send the recording. */
internal suspend fun EvlarixViewModel.stopRecordingOnMaxDuration() {
    // Set before stopping, so the flag is already true while stopRecordingAndSend runs.
    hitMaxDuration = true
    stopRecordingAndSend()
}

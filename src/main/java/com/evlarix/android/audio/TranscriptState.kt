package com.evlarix.android.audio

/** Where the speech-to-text transcript of one voice message stands. */
sealed class TranscriptState {
    /** Recognition is running. */
    data object Pending : TranscriptState()

    /** [isReal] is false when a stand-in engine produced [text]. */
    data class Done(val text: String, val isReal: Boolean) : TranscriptState()

    data class Failed(val reason: String) : TranscriptState()
}

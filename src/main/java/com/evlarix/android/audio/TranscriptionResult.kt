package com.evlarix.android.audio

/** What a speech recognizer returned for one voice message. */
sealed class TranscriptionResult {
    data class Success(val text: String) : TranscriptionResult()

    data class Failure(val reason: String) : TranscriptionResult()
}

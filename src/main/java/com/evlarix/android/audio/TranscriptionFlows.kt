package com.evlarix.android.audio

/**
 * Pure transcription decisions, kept free of any recognizer or playback state so they are
 * unit-testable.
 */
object TranscriptionFlows {

    /**
     * Should a transcript be produced automatically? Only when transcription is enabled AND
     * there is an audio file to decode.
     */
    fun shouldAutoTranscribe(transcribeEnabled: Boolean, hasAudioFile: Boolean): Boolean =
        transcribeEnabled && hasAudioFile

    /**
     * Can the user manually request a transcription for this item? Requires an audio file, and
     * is allowed when nothing has been transcribed yet OR the previous attempt Failed (a retry).
     * Already Pending/Done → no-op so we never double-start a recognizer.
     */
    fun canManuallyTranscribe(hasAudioFile: Boolean, existing: TranscriptState?): Boolean =
        hasAudioFile && (existing == null || existing is TranscriptState.Failed)

    /**
     * Fold a recognizer [TranscriptionResult] into a [TranscriptState]. A blank success counts
     * as a failure; [isRealEngine] is carried into the Done state unchanged.
     */
    fun resultToState(result: TranscriptionResult, isRealEngine: Boolean): TranscriptState {
        return when (result) {
            is TranscriptionResult.Success ->
                if (result.text.isBlank()) {
                    // Empty or whitespace-only text becomes Failed, which canManuallyTranscribe
                    // treats as retryable.
                    TranscriptState.Failed("no speech detected")
                } else {
                    // Trimmed after the blank check, so "  hi \n" is stored as "hi" and Done text
                    // is never empty.
                    TranscriptState.Done(text = result.text.trim(), isReal = isRealEngine)
                }
            is TranscriptionResult.Failure -> TranscriptState.Failed(result.reason)
        }
    }
}

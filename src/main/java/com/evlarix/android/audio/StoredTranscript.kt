package com.evlarix.android.audio

/** A finished transcript as [TranscriptStore] keeps it: the text, which engine made it, and when. */
data class StoredTranscript(
    val text: String,
    val engine: String,
    val isReal: Boolean,
    val ts: Long,
)

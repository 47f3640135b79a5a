package com.evlarix.android

import com.evlarix.android.audio.TranscriptState

/** Publish a transcript delta and persist on Done. */
internal suspend fun EvlarixViewModel.publishAndPersistTranscript(item: InboxItem, next: TranscriptState) {
    publishTranscript(item.id, next)
    // Every delta is published, but only a Done state is also persisted, after publishing.
    if (next is TranscriptState.Done) persistTranscript(item.id, next)
}

package com.evlarix.android.blurt

/** SOS audio marker, carried as JSON. */
data class SosAudioMarker(
    val ts: Long,
    val groupId: String,
    val seq: Int,
    val durationMs: Int? = null,
)

package com.evlarix.android.audio

/** One retained voice clip as the retention rules see it: its id, its sender and when it arrived. */
data class RetainedVoiceRef(
    val id: String,
    val fromUserid: String,
    val receivedAt: Long,
)

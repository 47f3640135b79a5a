package com.evlarix.android

/** One conversation thread that still retains downloaded voice messages. */
data class RetainedVoiceThread(val userid: String, val handle: String, val count: Int)

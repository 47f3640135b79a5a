package com.evlarix.android.diag

/** Parsed view of a crash-report header Build:/Time: facts (either may be absent). */
data class CrashTraceFacts(
    val versionName: String?,
    val versionCode: Int?,
    val timestamp: String?,
)

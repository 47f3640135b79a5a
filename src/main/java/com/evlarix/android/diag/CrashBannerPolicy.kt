package com.evlarix.android.diag

private const val BUILD_PREFIX = "Build:"
/**
 * Build: and Time: lines after the first 12 lines are ignored.
 */
private const val HEADER_SCAN_LINES = 12

private const val TIME_PREFIX = "Time:"

/**
 * Matches, for example, "v1.2.3 code 45", giving name "1.2.3" and code 45.
 */
private val BUILD_VALUE = Regex("""^v(\S+)\s+code\s+(\d+)$""")

/** Banner visibility: shown for a trace from the current version that has not been dismissed. */
fun shouldShowCrashBanner(trace: String?, currentVersionCode: Int, dismissedFingerprint: String?): Boolean {
    if (trace.isNullOrBlank()) {
        return false
    }
    val facts = parseCrashTraceFacts(trace)
    return when {
        // Only a known, different version code hides the banner; a trace without a parsed code
        // still shows.
        facts.versionCode != null && facts.versionCode != currentVersionCode -> false
        dismissedFingerprint.isNullOrBlank() -> true
        else -> crashFingerprint(trace) != dismissedFingerprint
    }
}

private val NO_FACTS = CrashTraceFacts(null, null, null)

/** Scans the first header lines for Build:/Time: facts; unknown fields come back null. */
fun parseCrashTraceFacts(trace: String?): CrashTraceFacts {
    if (trace.isNullOrBlank()) {
        return NO_FACTS
    }
    var versionName: String? = null
    var versionCode: Int? = null
    var timestamp: String? = null
    for (raw in trace.lineSequence().take(HEADER_SCAN_LINES)) {
        val line = raw.trim()
        when {
            // The first matching Build: line wins. A malformed one leaves versionName null, so
            // later lines are still tried.
            versionName == null && line.startsWith(BUILD_PREFIX) -> {
                BUILD_VALUE.matchEntire(line.removePrefix(BUILD_PREFIX).trim())?.let { build ->
                    versionName = build.groupValues[1]
                    // Digits beyond Int range give a null code while versionName is kept.
                    versionCode = build.groupValues[2].toIntOrNull()
                }
            }
            timestamp == null && line.startsWith(TIME_PREFIX) ->
                timestamp = line.removePrefix(TIME_PREFIX).trim().ifEmpty { null }
        }
    }
    return CrashTraceFacts(versionName, versionCode, timestamp)
}

/** Identity of a crash trace, used to remember its dismissal. */
fun crashFingerprint(trace: String?): String? {
    if (trace.isNullOrBlank()) {
        return null
    }
    val facts = parseCrashTraceFacts(trace)
    // Without both code and time, the hash of the whole text is used, so any edit to the trace
    // brings a dismissed banner back.
    return if (facts.versionCode != null && facts.timestamp != null) {
        "v${facts.versionCode}@${facts.timestamp}"
    } else {
        "raw@${trace.hashCode()}"
    }
}

/** Banner body line; degrades gracefully when the header could not be parsed. */
fun crashBannerDetail(trace: String?): String {
    val facts = parseCrashTraceFacts(trace)
    val ts = facts.timestamp
    val vn = facts.versionName
    return when {
        ts != null && vn != null -> "Crashed $ts, running v$vn."
        ts != null -> "Crashed $ts."
        vn != null -> "Crashed while running v$vn (time not recorded)."
        else -> "Crash time and app version were not recorded."
    }
}

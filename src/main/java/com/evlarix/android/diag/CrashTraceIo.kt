package com.evlarix.android.diag

/** I/O over the stored crash trace and the dismissed banner fingerprint. */
interface CrashTraceIo {
    fun readTrace(): String?

    fun deleteTrace()

    /**
     * Null or blank means nothing was dismissed, so the banner shows.
     */
    fun readDismissedFingerprint(): String?

    fun writeDismissedFingerprint(fingerprint: String)
}

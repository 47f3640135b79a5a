/*
 * Holds the stored crash trace and dismissed fingerprint as Compose state, read from io at
 * construction. Dismissing writes to io before updating state, clearing deletes the trace, and
 * refresh re-reads both values.
 */
package com.evlarix.android.diag

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Crash trace and dismissal state, held as Compose state so the UI recomposes on change. */
class CrashTraceStore(private val io: CrashTraceIo) {
    var trace by mutableStateOf(io.readTrace())
        private set

    var dismissedFingerprint by mutableStateOf(io.readDismissedFingerprint())
        private set

    fun shouldShowBanner(currentVersionCode: Int): Boolean =
        shouldShowCrashBanner(trace, currentVersionCode, dismissedFingerprint)

    fun dismissBanner() {
        // A null or blank trace has no fingerprint, so nothing is written or dismissed.
        val fingerprint = crashFingerprint(trace) ?: return
        io.writeDismissedFingerprint(fingerprint)
        dismissedFingerprint = fingerprint
    }

    fun clear() {
        io.deleteTrace()
        trace = null
    }

    fun refresh() {
        trace = io.readTrace()
        dismissedFingerprint = io.readDismissedFingerprint()
    }
}

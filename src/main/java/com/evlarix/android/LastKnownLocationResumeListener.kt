package com.evlarix.android

import android.location.Location

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

/**
 * Resumes [cont] with the last known [Location] (which may be null), as long as
 * the continuation is still active.
 */
internal class LastKnownLocationResumeListener(
    private val cont: CancellableContinuation<Location?>,
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        // Resuming twice throws, so a continuation already resumed or cancelled is skipped.
        if (cont.isActive) {
            cont.resume(loc)
        }
    }
}

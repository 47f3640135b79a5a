package com.evlarix.android

import android.location.Location

import com.google.android.gms.tasks.OnFailureListener

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

/**
 * Resumes [cont] with `null` when the last-location lookup fails, as long as the
 * continuation is still active.
 */
internal class LastKnownLocationFailureListener(
    private val cont: CancellableContinuation<Location?>,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // The exception is dropped, so the waiting caller gets null, the same as when no location
        // exists.
        if (cont.isActive) cont.resume<Location?>(null)
    }
}

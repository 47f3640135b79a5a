package com.evlarix.android

import com.evlarix.android.ack.NakAction
import com.evlarix.android.crypto.KexOfferFailedException
import com.evlarix.android.crypto.KexPendingException
import com.evlarix.android.crypto.PendingMessage
import com.evlarix.android.net.BlurtNakException

/**
 * Who has taken ownership of the message whose drain failed with [failure]:
 * the ACK outbox for a NAK asking to enqueue for retry, the KEX pending queue
 * for KEX failures, nobody otherwise.
 */
fun drainFailureOwner(failure: Throwable?): DrainFailureOwner = when {
    failure == null -> DrainFailureOwner.NOBODY
    // A NAK with any other action falls through to NOBODY, so the failed message is requeued.
    failure is BlurtNakException && failure.nak.action() == NakAction.ENQUEUE_FOR_RETRY ->
        DrainFailureOwner.ACK_OUTBOX
    failure is KexPendingException || failure is KexOfferFailedException -> DrainFailureOwner.KEX_PENDING
    else -> DrainFailureOwner.NOBODY
}

/**
 * The tail of [held] to requeue after a drain failed at [failedIndex].
 *
 *  - If the failed message was not taken over by another owner, it stays as
 *    the head of the returned tail.
 *  - If another owner took it over, it is dropped as well.
 *  - If [failedIndex] is out of range, nothing is requeued.
 */
fun kexDrainRequeue(
    held: List<PendingMessage>,
    failedIndex: Int,
    failure: Throwable?,
): List<PendingMessage> {
    // This also covers an empty held list.
    if (failedIndex < 0 || failedIndex >= held.size) {
        return emptyList()
    }
    val alreadyOwned = drainFailureOwner(failure) != DrainFailureOwner.NOBODY
    // With five held messages and failedIndex 2, an owned failure returns indices 3 and 4;
    // otherwise indices 2, 3 and 4.
    return held.drop(if (alreadyOwned) failedIndex + 1 else failedIndex)
}

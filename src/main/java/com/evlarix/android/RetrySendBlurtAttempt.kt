package com.evlarix.android

import android.util.Log

import com.evlarix.android.ack.NakAction
import com.evlarix.android.ack.OutboxStore
import com.evlarix.android.ack.RetryWorker
import com.evlarix.android.crypto.LegacyOutboxItemError
import com.evlarix.android.crypto.reconstructWireEnvelope
import com.evlarix.android.net.BlurtNakException
import com.evlarix.android.net.RecipientGoneException
import com.evlarix.android.net.RecipientQueueFullException

/**
 * One outbox-retry attempt for a [EvlarixViewModel.retrySendBlurt] callback, factored out of
 * the ViewModel.
 *
 * The retry re-offers the wire envelope stored in the outbox item, rebuilt from its payload.
 */
internal fun EvlarixViewModel.retrySendBlurtAttempt(
    item: OutboxStore.Item,
    identityUserid: String,
): RetryWorker.SendResult = try {
    // The envelope is rebuilt before sentAtMs is checked, so a legacy payload is dropped through
    // LegacyOutboxItemError even when a send time is present.
    val envelope = reconstructWireEnvelope(item.payloadB64)
    val sentAtMs = item.sentAtMs
    if (sentAtMs == null) {
        // Without the original send time the item can't be re-sent.
        RetryWorker.SendResult.Fatal
    } else {
        // The stored sentAtMs is reused rather than the current time, so a retry carries the
        // original send time.
        val blurtId = client.sendTcae1Blurt(
            fromUserid = identityUserid,
            toUserid = item.toUserid,
            envelope = envelope,
            sentAtMs = sentAtMs,
            messageType = item.messageType,
        )
        // Reached only if the send returns without throwing; the blurt is tracked for its receipts.
        trackSent(identityUserid, blurtId, item.toUserid, item.messageType)
        RetryWorker.SendResult.Sent
    }
} catch (e: LegacyOutboxItemError) {
    // Pre-cutover outbox item: dropped, never retried.
    Log.w("EvlarixVM", "HARD CUTOVER: dropping pre-cutover outbox item for ${item.toUserid}: ${e.message}")
    RetryWorker.SendResult.Fatal
} catch (e: BlurtNakException) {
    // The NAK's action decides between retry and drop.
    when (e.nak.action()) {
        NakAction.ENQUEUE_FOR_RETRY ->
            RetryWorker.SendResult.Retryable(retryAfterMs = e.nak.retryAfterMs)
        // Every action other than ENQUEUE_FOR_RETRY, UNKNOWN included, ends the item. The when is
        // an expression, so a new NakAction won't compile until it is placed here.
        NakAction.REMOVE_STALE_CONTACT,
        NakAction.THROW_TO_CALLER,
        NakAction.UNKNOWN -> RetryWorker.SendResult.Fatal
    }
} catch (e: RecipientGoneException) {
    // Recipient no longer exists: permanent, drop.
    RetryWorker.SendResult.Fatal
} catch (e: RecipientQueueFullException) {
    // Recipient queue full: retryable, default backoff.
    RetryWorker.SendResult.Retryable(retryAfterMs = null)
} catch (e: Throwable) {
    // Anything else (connectivity, etc.) - assume transient so the durable outbox keeps it.
    RetryWorker.SendResult.Retryable(retryAfterMs = null)
}

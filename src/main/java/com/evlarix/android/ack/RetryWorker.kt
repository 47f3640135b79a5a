package com.evlarix.android.ack

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background dispatcher that re-sends outbox items whose retry gate
 * has elapsed.
 *
 * Design:
 *  - Simple coroutine loop, started with [start] and cancelled with [stop].
 *  - The injected [sendOne] reports the outcome of each send as a
 *    [SendResult], optionally with a retry delay in millis.
 */
class RetryWorker(
    private val outbox: OutboxStore,
    private val sendOne: suspend (OutboxStore.Item) -> SendResult,
    private val tickMs: Long = DEFAULT_TICK_MS
) {

    sealed class SendResult {
        object Sent : SendResult()
        /** Permanent failure: drop from outbox so we don't retry forever. */
        object Fatal : SendResult()
        /** Transient: schedule retry. [retryAfterMs] is an optional
         * delay hint in millis. */
        data class Retryable(val retryAfterMs: Int? = null) : SendResult()
    }

    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // A second start while running launches no second loop.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // Any exception from a tick is swallowed so the loop keeps running and simply
                // tries again after tickMs.
                runCatching { tickOnce(System.currentTimeMillis()) }
                // Waits after each tick, so ticks are spaced by tick duration plus tickMs.
                delay(tickMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Sends every item that is due at [nowMs]; a failed send counts as retryable. */
    suspend fun tickOnce(nowMs: Long) {
        outbox.pruneStaleAtMs(nowMs)
        val due = outbox.pendingAtMs(nowMs)
        for (item in due) {
            // A thrown send counts as Retryable with no delay hint, so markFailed receives null.
            // A cancellation (stop()) is no failed send: it ends the tick and marks nothing.
            val result = runCatching { sendOne(item) }
                .getOrElse { if (it is CancellationException) throw it; SendResult.Retryable() }
            when (result) {
                SendResult.Sent -> outbox.markSent(item.id)
                // Fatal reuses markSent only to remove the item, so it is never retried.
                SendResult.Fatal -> outbox.markSent(item.id) // drop
                is SendResult.Retryable -> {
                    outbox.markFailed(item.id, result.retryAfterMs, nowMs)
                }
            }
        }
    }

    companion object {
        const val DEFAULT_TICK_MS: Long = 5_000
    }
}

/*
 * Computes retry delays that double from the initial delay up to a ceiling.
 */
package com.evlarix.android.ack

import kotlin.ranges.coerceAtMost

/**
 * Exponential backoff: 5s initial, x2, ceil 5min, max 12 attempts.
 */
data class RetryPolicy(
    val initialDelayMs: Long = 5_000L,
    val maxDelayMs: Long = 5 * 60_000L,
    val backoffFactor: Double = 2.0,
    val maxAttempts: Int = 12,
) {
    fun delayForMs(attempt: Int): Long {
        if (attempt <= 0) return initialDelayMs
        var d = initialDelayMs.toDouble()
        // With defaults, attempt 3 gives 40000 ms, and attempt 6 gives 320000, capped to 300000.
        repeat(attempt) { d *= backoffFactor }
        return d.toLong().coerceAtMost(maxDelayMs)
    }

    companion object {
        val DEFAULT = RetryPolicy()
    }
}

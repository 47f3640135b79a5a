package com.evlarix.android.ack

/**
 * Per-call configuration for the ack feature.
 *
 * Out-of-range values are rejected at construction time so that
 * misconfiguration is caught early.
 */
data class AckConfig(
    /** Toggle the entire ack feature for this call. Default `true`. */
    val enabled: Boolean = true,

    /** Heartbeat cadence in ms. Default 60_000 (60s). Range 5s..10min. */
    val heartbeatMs: Int = DEFAULT_HEARTBEAT_MS,

    /** Multiplier on `heartbeatMs` for the stale threshold. Default 4. Range 2..10. */
    val stalenessFactor: Int = DEFAULT_STALENESS_FACTOR,

    /** `ping_user` hard timeout in ms. Default 10_000. Range 1s..60s. */
    val pingTimeoutMs: Int = DEFAULT_PING_TIMEOUT_MS
) {
    /**
     * require throws IllegalArgumentException, and copy() runs this init too, so an out-of-range
     * copy fails as well.
     */
    init {
        require(heartbeatMs in MIN_HEARTBEAT_MS..MAX_HEARTBEAT_MS) {
            "heartbeatMs $heartbeatMs out of range [$MIN_HEARTBEAT_MS, $MAX_HEARTBEAT_MS]"
        }
        require(stalenessFactor in MIN_STALENESS_FACTOR..MAX_STALENESS_FACTOR) {
            "stalenessFactor $stalenessFactor out of range [$MIN_STALENESS_FACTOR, $MAX_STALENESS_FACTOR]"
        }
        require(pingTimeoutMs in MIN_PING_TIMEOUT_MS..MAX_PING_TIMEOUT_MS) {
            "pingTimeoutMs $pingTimeoutMs out of range [$MIN_PING_TIMEOUT_MS, $MAX_PING_TIMEOUT_MS]"
        }
    }

    /**
     * Materialise as a wire-header map. Returns empty when the feature
     * is disabled.
     */
    fun toHeaders(): Map<String, String> {
        // A disabled config sends no headers at all, not even the features token, so the peer sees
        // no ack support.
        if (!enabled) return emptyMap()
        return mapOf(
            HEADER_FEATURES to FEATURE_TOKEN_ACK,
            HEADER_HEARTBEAT to heartbeatMs.toString(),
            HEADER_STALENESS to stalenessFactor.toString(),
            HEADER_PING_TIMEOUT to pingTimeoutMs.toString()
        )
    }

    /**
     * The stale threshold is heartbeatMs times stalenessFactor: the defaults give 60_000 × 4 =
     * 240_000 ms. The largest product, 600_000 × 10 = 6_000_000, still fits in an Int.
     */
    companion object {
        const val MIN_HEARTBEAT_MS: Int = 5_000
        const val MAX_HEARTBEAT_MS: Int = 600_000
        const val DEFAULT_HEARTBEAT_MS: Int = 60_000

        const val MIN_STALENESS_FACTOR: Int = 2
        const val MAX_STALENESS_FACTOR: Int = 10
        const val DEFAULT_STALENESS_FACTOR: Int = 4

        const val MIN_PING_TIMEOUT_MS: Int = 1_000
        const val MAX_PING_TIMEOUT_MS: Int = 60_000
        const val DEFAULT_PING_TIMEOUT_MS: Int = 10_000

        /**
         * ContactProfileStore matches this token in observed features, so renaming it changes
         * which contacts count as supporting ack.
         */
        const val FEATURE_TOKEN_ACK: String = "ack"

        const val HEADER_FEATURES: String = "Evlarix-Features"
        const val HEADER_HEARTBEAT: String = "Evlarix-Ack-HeartbeatMs"
        const val HEADER_STALENESS: String = "Evlarix-Ack-StalenessFactor"
        const val HEADER_PING_TIMEOUT: String = "Evlarix-Ack-PingTimeoutMs"
    }
}

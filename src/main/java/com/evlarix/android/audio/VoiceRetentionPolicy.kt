package com.evlarix.android.audio

/**
 * Client-side local retention for voice clips, so the app's cache of retained voice notes
 * never grows without bound.
 *
 * Two independent, OR'd limits (a clip is dropped if EITHER is exceeded):
 *  - [maxItemsPerThread]: keep at most N *newest* clips per sender thread (older ones evicted).
 *  - [maxAgeMinutes]: drop clips received longer ago than this many minutes.
 *
 * Setting either to `0` disables that limit (that rule never evicts; both `0` ⇒ unlimited).
 * Defaults: 20 clips/thread, 24h.
 */
data class VoiceRetentionPolicy(
    val maxItemsPerThread: Int,
    val maxAgeMinutes: Long
) {
    companion object {
        const val DEFAULT_MAX_ITEMS_PER_THREAD = 20
        /**
         * 1440 minutes, i.e. 24 hours.
         */
        const val DEFAULT_MAX_AGE_MINUTES = 24 * 60L

        const val MIN_ITEMS = 0
        const val MAX_ITEMS = 500
        const val MIN_AGE_MINUTES = 0L
        /**
         * 43_200 minutes, i.e. 30 days.
         */
        const val MAX_AGE_MINUTES = 30 * 24 * 60L

        /**
         * Out-of-range input is pulled into range; a negative value becomes 0, which turns that
         * limit off.
         */
        fun clampItems(v: Int): Int = v.coerceIn(MIN_ITEMS, MAX_ITEMS)
        fun clampAgeMinutes(v: Long): Long = v.coerceIn(MIN_AGE_MINUTES, MAX_AGE_MINUTES)

        fun default(): VoiceRetentionPolicy = VoiceRetentionPolicy(
            maxItemsPerThread = DEFAULT_MAX_ITEMS_PER_THREAD,
            maxAgeMinutes = DEFAULT_MAX_AGE_MINUTES
        )
    }
}

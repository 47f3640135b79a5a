package com.evlarix.android.audio

/**
 * Which retained-audio ids should be pruned given [policy] at wall-clock [nowMs]?
 *
 * Two independent rules, either of which evicts a ref:
 *  - **Age**: `receivedAt < nowMs - maxAgeMinutes*60s` (only when `maxAgeMinutes > 0`).
 *  - **Per-thread count**: a thread holds at most `maxItemsPerThread` *newest* refs
 *    (only when `maxItemsPerThread > 0`); older refs in that thread are pruned.
 *
 * Both 0 → empty set (unlimited). Pure: no android imports.
 */
fun voiceItemsToPrune(items: List<RetainedVoiceRef>, policy: VoiceRetentionPolicy, nowMs: Long): Set<String> {
    if (items.isEmpty()) return emptySet()
    val toPrune = HashSet<String>()

    // Rule 1 — age cutoff (strictly older than the window is pruned; an item exactly AT the
    // boundary is kept)
    if (policy.maxAgeMinutes > 0) {
        // Computed in Long via 60_000L. Example: 1440 minutes at nowMs 100_000_000 gives cutoff
        // 13_600_000.
        val cutoff = nowMs - policy.maxAgeMinutes * 60_000L
        for (item in items) {
            if (item.receivedAt < cutoff) toPrune.add(item.id)
        }
    }

    // Rule 2 — per-thread newest-N
    if (policy.maxItemsPerThread > 0) {
        // Threads are keyed by fromUserid; a thread at or under the limit is skipped without
        // sorting.
        for ((_, threadItems) in items.groupBy { it.fromUserid }) {
            if (threadItems.size <= policy.maxItemsPerThread) continue
            // Newest first, with id breaking receivedAt ties so the pruned set is deterministic. A
            // limit of 2 with 5 items prunes the 3 oldest.
            threadItems.sortedWith(compareByDescending<RetainedVoiceRef> { it.receivedAt }.thenByDescending { it.id })
                .drop(policy.maxItemsPerThread)
                .forEach { toPrune.add(it.id) }
        }
    }
    // A ref matched by both rules appears once.
    return toPrune
}

/** The retained items for one thread, OLDEST→NEWEST — the natural conversation/play order. Pure. */
fun retainedThreadInOrder(items: List<RetainedVoiceRef>, fromUserid: String): List<RetainedVoiceRef> =
    items.filter { it.fromUserid == fromUserid }.sortedWith(compareBy<RetainedVoiceRef> { it.receivedAt }.thenBy { it.id })

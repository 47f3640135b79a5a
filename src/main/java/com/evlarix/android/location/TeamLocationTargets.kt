package com.evlarix.android.location

import com.evlarix.android.net.DirectoryEntry

/**
 * Helpers for including team members in live location sharing and
 * for picking team sharers out of trace locations.
 */
object TeamLocationTargets {

    /**
     * Adds team members from [teamRecipients] that are found in
     * [directory] to the [base] targets, sorted by userid.
     * De-dups by userid.
     */
    fun mergeLocationRecipients(
        base: List<DirectoryEntry>,
        teamRecipients: Set<String>,
        directory: List<DirectoryEntry>,
    ): List<DirectoryEntry> {
        // With no team recipients the same base list is returned.
        if (teamRecipients.isEmpty()) return base
        // Base keeps its order and any duplicates. Only ids not already in base are added.
        val seen = base.mapTo(mutableSetOf()) { it.userid }
        // For duplicate userids in the directory, the last entry wins.
        val byId = directory.associateBy { it.userid }
        // Team ids missing from the directory are dropped. With base [b], team {a,b,c} and
        // directory {a,c}, the result is [b,a,c].
        val extras = teamRecipients
            .asSequence()
            .filter { it !in seen }
            .mapNotNull { byId[it] }
            .sortedBy { it.userid }
            .toList()
        for (e in extras) seen.add(e.userid)
        return base + extras
    }

    /**
     * Returns the entries of [traceLocations] whose key is in
     * [teamSharers] and whose list is not empty.
     */
    fun <T> teamSharersOnMap(
        traceLocations: Map<String, List<T>>,
        teamSharers: Set<String>,
    ): Map<String, List<T>> {
        if (teamSharers.isEmpty()) return emptyMap()
        // Sharers with an empty trace are omitted from the result.
        return traceLocations
            .filterKeys { it in teamSharers }
            .filterValues { it.isNotEmpty() }
    }
}

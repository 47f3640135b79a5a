package com.evlarix.android.blurt

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Persistent (filesystem-backed) record of which options prompts this user has answered.
 *
 * Storage: one JSON file.
 *
 * Schema v2:
 * {
 *   "version": 2,
 *   "entries": [
 *     { "msg_id": "...", "selected": "<A|B|C>",
 *       "ts": <latest_submission_ms>,
 *       "first_answered_ms": <ms>,
 *       "last_changed_ms": <ms or null> }
 *   ]
 * }
 *
 * Entries without `first_answered_ms`/`last_changed_ms` are read with
 * `first_answered_ms = ts`, `last_changed_ms = null`. Next save writes v2.
 *
 * The store is constructed with a specific backing file (so each user can have their
 * own file). When a write pushes it past [CAP] entries, the oldest entry is dropped to
 * bound file size. In-memory map is the source of truth for reads; the file is
 * rewritten on every write.
 *
 * Thread-safe via synchronization. Writes are small enough to do synchronously.
 */
class OptionsPromptState(private val storeFile: File) {

    /** `ts` = timestamp of the latest submission. `first_answered_ms` is the timestamp
     *  of the first one. `last_changed_ms` stays null until the user changes their selection. */
    data class RespondedEntry(
        val msgId: String,
        val selected: String,
        val tsMs: Long,
        val firstAnsweredMs: Long = tsMs,
        val lastChangedMs: Long? = null
    )

    /**
     * Insertion order is the eviction order: the first key is the entry least recently answered or
     * changed, since each recorded change is re-inserted at the end.
     */
    private val responses: LinkedHashMap<String, RespondedEntry> = LinkedHashMap()

    init {
        // Best-effort load on construct. Failure leaves an empty in-memory map and
        // future writes recreate the file as needed.
        try {
            // Malformed JSON or an entry missing ts, msg_id or selected throws here.
            load()
        } catch (_: Throwable) {
        }
    }

    @Synchronized
    fun isResponded(msgId: String): Boolean = responses.containsKey(msgId)

    /** Returns the selected value for [msgId], or null if not responded. */
    @Synchronized
    fun respondedSelection(msgId: String): String? = responses[msgId]?.selected

    /** Returns the full entry for [msgId], or null if not responded. */
    @Synchronized
    fun respondedEntry(msgId: String): RespondedEntry? = responses[msgId]

    /** Record that the user answered/changed this prompt. On first answer:
     *  sets `tsMs` and `firstAnsweredMs` and leaves `lastChangedMs` null.
     *  If the selection is unchanged (re-tap of the same button): no-op (no save).
     *  If the selection changes: keeps `firstAnsweredMs`, sets `tsMs` and `lastChangedMs`. */
    @Synchronized
    fun markResponded(msgId: String, selected: String, tsMs: Long) {
        val existing = responses[msgId]
        val newEntry = when {
            existing == null -> RespondedEntry(
                msgId = msgId,
                selected = selected,
                tsMs = tsMs,
                firstAnsweredMs = tsMs,
                lastChangedMs = null
            )
            // Returning here skips both the reorder and the save, so a re-tap neither rewrites the
            // file nor protects the entry from eviction.
            existing.selected == selected -> return  // no-op on same-selection re-tap
            else -> RespondedEntry(
                msgId = msgId,
                selected = selected,
                tsMs = tsMs,
                firstAnsweredMs = existing.firstAnsweredMs,
                lastChangedMs = tsMs
            )
        }
        // remove + put to move the entry to the end of the LinkedHashMap insertion order.
        responses.remove(msgId)
        responses[msgId] = newEntry
        // Each call adds at most one key, so dropping one entry keeps the size at CAP; the 1001st
        // distinct prompt evicts the first key.
        if (responses.size > CAP) {
            val oldest = responses.keys.first()
            responses.remove(oldest)
        }
        save()
    }

    /** Read-only snapshot of all entries. */
    @Synchronized
    fun snapshot(): Map<String, RespondedEntry> = responses.toMap()

    @Synchronized
    private fun save() {
        val arr = JSONArray()
        for (e in responses.values) {
            val o = JSONObject()
                .put("msg_id", e.msgId)
                .put("selected", e.selected)
                .put("ts", e.tsMs)
                .put("first_answered_ms", e.firstAnsweredMs)
            // The key is omitted rather than written as null; load reads absence as null.
            if (e.lastChangedMs != null) {
                o.put("last_changed_ms", e.lastChangedMs)
            }
            arr.put(o)
        }
        val root = JSONObject()
            .put("version", 2)
            .put("entries", arr)
        storeFile.parentFile?.mkdirs()
        storeFile.writeText(root.toString())
    }

    @Synchronized
    private fun load() {
        if (!storeFile.exists()) return
        val text = storeFile.readText()
        if (text.isBlank()) return
        val root = JSONObject(text)
        val arr = root.optJSONArray("entries") ?: return
        responses.clear()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // If `first_answered_ms` is missing, synthesize it from `ts`.
            // `last_changed_ms` defaults to null.
            val ts = o.getLong("ts")
            // Entries written before v2 have no first_answered_ms, so it falls back to ts.
            val firstAnswered = o.optLong("first_answered_ms", ts)
            // An explicit JSON null is accepted as well as a missing key.
            val lastChanged = if (o.has("last_changed_ms") && !o.isNull("last_changed_ms")) {
                o.getLong("last_changed_ms")
            } else {
                null
            }
            val e = RespondedEntry(
                msgId = o.getString("msg_id"),
                selected = o.getString("selected"),
                tsMs = ts,
                firstAnsweredMs = firstAnswered,
                lastChangedMs = lastChanged
            )
            // For a duplicate msg_id, the last entry's value wins but keeps the first one's
            // position.
            responses[e.msgId] = e
        }
    }

    companion object {
        private const val CAP = 1000

        /**
         * Build a path-safe store file for [userid] under app-private storage. The
         * userid is sanitized to a filesystem-safe form so user-controlled text
         * can't escape [Context.getFilesDir] via path separators or reserved chars.
         */
        fun defaultStoreFile(ctx: Context, userid: String): File {
            // Every character outside letters, digits, '_', '.', '-' becomes '_'; "a/b c" gives
            // "options_prompt_a_b_c.json".
            val safe = userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return File(ctx.filesDir, "options_prompt_$safe.json")
        }
    }
}

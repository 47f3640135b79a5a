package com.evlarix.android.audio

import java.io.File
import org.json.JSONObject

/**
 * STT transcript persistence: one JSON file per identity, keyed by message id. All
 * best-effort: a corrupt file or write failure returns empty/no-ops rather than throwing.
 */
class TranscriptStore(private val filesDir: File) {

    /**
     * One file per identity; the identity id goes into the filename as given.
     */
    private fun fileFor(identityId: String) = File(filesDir, "transcripts_$identityId.json")

    fun load(identityId: String): Map<String, StoredTranscript> {
        val f = fileFor(identityId)
        if (!f.exists()) return emptyMap()
        return try {
            val root = JSONObject(f.readText())
            // LinkedHashMap keeps the key order in which the JSON was read.
            val out = LinkedHashMap<String, StoredTranscript>()
            for (id in root.keys()) {
                val o = root.optJSONObject(id) ?: continue
                val text = o.optString("text", "")
                // Entries with missing or empty text are dropped, so a saved blank transcript
                // never comes back from load.
                if (text.isEmpty()) continue
                out[id] = StoredTranscript(
                    text = text,
                    engine = o.optString("engine", "unknown"),
                    isReal = o.optBoolean("isReal", false),
                    ts = o.optLong("ts", 0L)
                )
            }
            out
        } catch (_: Throwable) {
            // Any read or parse failure, such as a truncated file, yields an empty map and leaves
            // the file in place until the next save.
            emptyMap()
        }
    }

    fun save(identityId: String, transcripts: Map<String, StoredTranscript>) {
        try {
            val root = JSONObject()
            for ((id, t) in transcripts) {
                root.put(id, JSONObject().apply {
                    put("text", t.text)
                    put("engine", t.engine)
                    put("isReal", t.isReal)
                    put("ts", t.ts)
                })
            }
            // The whole file is rewritten on every save, so callers must pass the full map, not
            // just changed entries.
            fileFor(identityId).writeText(root.toString())
        } catch (_: Throwable) { /* best-effort */ }
    }

    /**
     * Drop stored transcripts for the given [ids] without touching any other item. Only
     * rewrites the file when something is actually deleted.
     */
    fun deleteForIds(identityId: String, ids: Set<String>) {
        if (ids.isEmpty()) return
        val current = load(identityId)
        if (current.keys.none { it in ids }) return // nothing to do — avoid a pointless write
        save(identityId, current.filterKeys { it !in ids })
    }

    fun clearAll(identityId: String) {
        // File.delete returns false when no file exists; the result is ignored.
        fileFor(identityId).delete()
    }
}

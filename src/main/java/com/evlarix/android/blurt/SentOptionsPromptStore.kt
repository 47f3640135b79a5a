package com.evlarix.android.blurt

import android.content.Context
import com.evlarix.android.SentOptionsPromptRow
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted store of outbound options prompts this operator sent, keyed by
 * `msgId`.
 *
 * Capped at [CAP] prompts. On insert past the cap, the oldest entry
 * (LinkedHashMap insertion order) is dropped.
 *
 * File format: `{ version, entries }`, each entry carrying its `options`
 * JSONArray, a `notify_on_change` flag and an optional `cancelled_at`
 * timestamp. Absence of `cancelled_at` means the prompt is active.
 *
 * Thread-safety: @Synchronized on each public method; persistence happens
 * on every mutation.
 */
class SentOptionsPromptStore(private val storeFile: File) {
    private val sent = LinkedHashMap<String, SentOptionsPromptRow>()

    init {
        // Load failures are swallowed, so an unreadable file starts an empty store. A failure
        // partway through keeps the rows parsed before it, and the next save overwrites the file.
        runCatching { load() }
    }

    @Synchronized
    fun add(row: SentOptionsPromptRow) {
        // Re-adding an existing msgId keeps its original insertion position, so updating a row
        // does not protect it from eviction.
        sent[row.msgId] = row
        // Cap enforcement: drop oldest entries by insertion order.
        while (sent.size > CAP) {
            val oldestKey = sent.keys.first()
            sent.remove(oldestKey)
        }
        save()
    }

    /**
     * Mark a sent prompt as cancelled. Returns the updated row if it was
     * found, null otherwise. If the row is already cancelled it is returned
     * unchanged.
     */
    @Synchronized
    fun markCancelled(msgId: String, cancelledAtMs: Long): SentOptionsPromptRow? {
        val existing = sent[msgId] ?: return null
        // Keeps the first cancellation time and skips the write.
        if (existing.cancelledAtMs != null) return existing
        val updated = existing.copy(cancelledAtMs = cancelledAtMs)
        sent[msgId] = updated
        save()
        return updated
    }

    @Synchronized
    fun get(msgId: String): SentOptionsPromptRow? = sent[msgId]

    /** Read-only copy of the current entries. */
    @Synchronized
    fun snapshot(): Map<String, SentOptionsPromptRow> = sent.toMap()

    @Synchronized
    fun remove(msgId: String) {
        // Writes only when a row was actually removed.
        if (sent.remove(msgId) != null) save()
    }

    @Synchronized
    private fun save() {
        val arr = JSONArray()
        for (e in sent.values) {
            val optsArr = JSONArray()
            for (o in e.options) optsArr.put(o)
            val obj = JSONObject()
                .put("msg_id", e.msgId)
                .put("to_userid", e.toUserid)
                .put("prompt_text", e.promptText)
                .put("options", optsArr)
                .put("ts", e.tsMs)
                .put("notify_on_change", e.notifyOnChange)
            // cancelledAtMs is omitted entirely when null.
            if (e.cancelledAtMs != null) obj.put("cancelled_at", e.cancelledAtMs)
            arr.put(obj)
        }
        // Every mutation rewrites the whole map; load does not check the version.
        val root = JSONObject().put("version", 3).put("entries", arr)
        storeFile.parentFile?.mkdirs()
        storeFile.writeText(root.toString())
    }

    @Synchronized
    private fun load() {
        if (!storeFile.exists()) return
        val txt = storeFile.readText()
        if (txt.isBlank()) return
        val root = JSONObject(txt)
        // Without an entries array the in-memory map is left untouched.
        val arr = root.optJSONArray("entries") ?: return
        sent.clear()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing options array loads as an empty list.
            val optsArr = o.optJSONArray("options") ?: JSONArray()
            val opts = ArrayList<String>(optsArr.length())
            for (j in 0 until optsArr.length()) opts.add(optsArr.getString(j))
            // Missing field -> null.
            val cancelledAt = if (o.has("cancelled_at") && !o.isNull("cancelled_at"))
                o.getLong("cancelled_at") else null
            val r = SentOptionsPromptRow(
                msgId = o.getString("msg_id"),
                toUserid = o.getString("to_userid"),
                promptText = o.getString("prompt_text"),
                options = opts,
                tsMs = o.getLong("ts"),
                // Rows without the flag default to true.
                notifyOnChange = o.optBoolean("notify_on_change", true),
                cancelledAtMs = cancelledAt,
            )
            // If msgId repeats in the file, the last row wins but keeps the first one's position.
            sent[r.msgId] = r
        }
    }

    companion object {
        private const val CAP = 500

        /** Backed by filesDir, one file per userid. */
        fun defaultStoreFile(ctx: Context, userid: String): File {
            // For example "a@b c" becomes "a_b_c".
            val safe = userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            return File(ctx.filesDir, "sent_options_prompt_$safe.json")
        }
    }
}
